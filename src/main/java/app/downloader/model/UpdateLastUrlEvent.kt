/*
 * An empty class with no fields or members; its type alone is the signal.
 */
package app.downloader.model

class UpdateLastUrlEvent
