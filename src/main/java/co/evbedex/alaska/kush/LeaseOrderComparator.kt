/*
 * Orders map entries by their values, read as Numbers and truncated to Int.
 */
package co.evbedex.alaska.kush

class LeaseOrderComparator<T> : Comparator<T> {

    override fun compare(o1: T, o2: T): Int {
        val p1 = ((o1 as Map.Entry<*, *>).value as Number).toInt()
        val p2 = ((o2 as Map.Entry<*, *>).value as Number).toInt()
        return compareValues(p1, p2)
    }

}
