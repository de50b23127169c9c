package app.downloader.model

/**
 * Asks the downloaded-files lists to load their rows again; position is the row to show.
 */
class ListRefreshEvent(val position: Int)
