// Replacement for the RxHttp library (rxhttp), which no registry serves here: the parser that
// reads its result type from an anonymous subclass, `object : SimpleParser<Foo<Bar>>() {}`.
package rxhttp.wrapper.parse

import com.google.gson.Gson
import java.io.IOException
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

abstract class SimpleParser<T> {
    val type: Type = (javaClass.genericSuperclass as? ParameterizedType)?.actualTypeArguments?.get(0)
        ?: throw IllegalStateException("SimpleParser needs its type argument: subclass it, object : SimpleParser<Foo>() {}")

    /** The body parsed with Gson into [type]; a String type gives the body as it is. */
    @Suppress("UNCHECKED_CAST")
    open fun onParse(body: String): T {
        if (type == String::class.java) return body as T
        return gson.fromJson<T>(body, type) ?: throw IOException("Empty body, expected $type")
    }

    private companion object {
        val gson = Gson()
    }
}
