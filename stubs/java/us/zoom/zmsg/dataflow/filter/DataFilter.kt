// Stand-in for the meeting SDK's data filter (us.zoom.zmsg.dataflow.filter), which is not served here.
package us.zoom.zmsg.dataflow.filter

interface DataFilter<T> {
    fun accept(item: T): Boolean
    fun getFilterType(): Int
}
