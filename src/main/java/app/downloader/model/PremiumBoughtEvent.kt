/*
 * An empty class with no fields or members; only its type carries meaning.
 */
package app.downloader.model

class PremiumBoughtEvent
