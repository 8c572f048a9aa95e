package com.company.core.util

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar

/**
 * Date与String、long的转换工具类
 */
class DateUtil {

    companion object {

        /**
         * Date转String
         * @param date Date the date.
         * @param format String the format.
         * @return String
         */
        fun string(date: Date, format: String): String {
            // A new formatter is made on every call and uses the default locale and time zone.
            val format1 = SimpleDateFormat(format)
            return format1.format(date)
        }

        /**
         * long转String
         * @param date long the date.
         * @param format String the format.
         * @return String
         */
        fun string(date: Long, format: String): String {
            val format1 = SimpleDateFormat(format)
            return format1.format(date)
        }

        /**
         * string转date
         * @param string the date.
         * @param format String the format.
         * @return Date
         */
        fun date(string: String, format: String): Date {
            // Throws ParseException when the text does not match the format.
            return SimpleDateFormat(format).parse(string)
        }


        /**
         * 返回当前时间
         * @param format String the format.
         * @return String
         */
        fun now(format:String): String {
            val date = string(Date(), format)
            return date
        }

        /**
         * 返回时间并加上给定的时间
         * @param format String the format.
         * @param hour Int
         * @return String
         */
        fun now(format:String, hour: Int): String {
            val date = Date()
            // hour * 3600 * 1000 is Int arithmetic, so it stays in range only for hours from -596
            // to 596. Negative hours go back in time.
            val dateBack = string(Date(date.time + hour * 3600 * 1000), format)
            return dateBack
        }

        /**
         * 获取明日日期

         * @return String
         */
        fun stringTomorrow(string: String = ""): String {

            var t_date=Date()
            // An empty string means today; any other value must be in yyyy-MM-dd form.
            t_date=if(string.isNotEmpty()) date(string, "yyyy-MM-dd") else t_date
            val cal = GregorianCalendar()
            cal.time = t_date
            cal.add(Calendar.DATE, 1)

            val dateBack = string(cal.time, "yyyy-MM-dd")
            // Returns the next day's date with a fixed midnight time, in "yyyy-MM-dd 00:00:00"
            // form.
            return dateBack+" 00:00:00"
        }
        /**
         * 获取当前日期加length天后的日期
         * @param length int
         * @return String
         */
        fun stringDate(length: Int): String {
            val date = Date()

            val cal = GregorianCalendar()
            cal.time = date
            // A negative length gives a past date.
            cal.add(Calendar.DATE, length)

            val dateBack = string(cal.time, "yyyy-MM-dd")
            return dateBack
        }

        fun date(dateBack:Long):Array<String>
        {
            // dateBack is in seconds. 90061 gives ["1","1","1","1"]: days, hours, minutes and
            // leftover seconds.
            val dayB=1L * 24 * 3600
            var day=dateBack/dayB
            var hour=(dateBack-(day*dayB))/3600
            var minute=(dateBack-(day*dayB)-(hour*3600))/60
            var millis=(dateBack-(day*dayB)-(hour*3600)-(minute*60))
            return arrayOf(day.toString(),hour.toString(),minute.toString(),millis.toString())
        }

    }
}
