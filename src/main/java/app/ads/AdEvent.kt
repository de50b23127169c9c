package app.ads

import ads.AdProvider

/** The ad a callback reports on: its network and its placement. */
class AdEvent(val provider: AdProvider, val placementName: String)
