package purchase

import android.os.Bundle

/**
 * Преобразование [PurchaseRequest] в Bundle дополнительных данных покупки:
 * токен динамической цены и режим вырезов.
 */
fun PurchaseRequest.purchaseExtraData(): Bundle {
    val bundle = Bundle()
    // A null token still adds the key, holding null.
    bundle.putString("DYNAMIC_PRICE_TOKEN", dynamicPriceToken)
    bundle.putBoolean("CUTOUT_MODE_IS_SHORT_EDGES", cutoutShortEdges)
    return bundle
}
