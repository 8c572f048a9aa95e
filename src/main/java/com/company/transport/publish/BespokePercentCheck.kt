/*
 * Percentage check: empty input passes, and any other value must lie in 1 to 10 inclusive.
 */
package com.company.transport.publish

internal object BespokePercentCheck:(String) -> String{
    override fun invoke(it: String): String {
        return if (it.isNotEmpty()){
            // Non-numeric text throws NumberFormatException here.
            val double=it.toDouble()
            // For example, 1 and 10 pass, while 0.5 or 10.5 return the range message.
            if (double in 1.0..10.0){
                ""
            }else{
                "预约金比例范围1~10%"
            }
        }
        else "" }

}
