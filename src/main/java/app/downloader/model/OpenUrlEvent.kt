package app.downloader.model

/**
 * Asks the download tab to take this link and extract it (a link shared into the app).
 */
class OpenUrlEvent(val pageUrl: String)
