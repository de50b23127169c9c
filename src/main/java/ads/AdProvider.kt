/*
 * AdController turns config names into these, falling back to ADMOB.
 */
package ads

/** The ad networks the AdController can take banners and MRECs from (config: banner_provider, mrec_provider). */
enum class AdProvider {
    ADMOB,
    IRONSOURCE,
    UNITY
}
