package app.downloads.list

/**
 * Names two list row kinds with the integer codes 0 and 1.
 */
enum class ItemViewType(val value: Int) {
    NORMAL(0), NATIVE_AD(1)
}
