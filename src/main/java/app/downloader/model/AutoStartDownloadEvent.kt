/*
 * Carries no data; only its type tells a receiver anything.
 */
package app.downloader.model

class AutoStartDownloadEvent
