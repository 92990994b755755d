package com.example.myplayer

/** Default per-item lambda for list rows; yields no value for any item. */
object DefaultItemKey : (Any?) -> Nothing? {
    /**
     * The return type Nothing? allows null as the only possible result.
     */
    override fun invoke(it: Any?): Nothing? = null
}
