package org.sellaza.mowmoney

import org.json.JSONObject

// Buys the given crew by its id.
class BuyCrewCall(
    private val api: Api,
    private val crew: JSONObject,
) : suspend () -> JSONObject {
    /**
     * The second argument is always false here.
     */
    override suspend fun invoke(): JSONObject = api.buyCrew(crew.getString("id"), false)
}
