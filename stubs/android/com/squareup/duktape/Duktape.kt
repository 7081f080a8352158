/*
 * Stand-in for com.squareup.duktape.Duktape (duktape-android), whose engine runs only on Android's
 * native ABIs. It has just the members the app calls and hands each script on to Rhino.
 */
package com.squareup.duktape

import org.mozilla.javascript.Context
import org.mozilla.javascript.ScriptableObject
import org.mozilla.javascript.Undefined
import java.io.Closeable

class Duktape private constructor() : Closeable {

    private val scope: ScriptableObject = withContext { it.initStandardObjects() }

    /** Evaluates the script in this engine's global scope; like Duktape, undefined gives null. */
    fun evaluate(script: String): Any? = withContext {
        val result = it.evaluateString(scope, script, "?", 1, null)
        if (result is Undefined) null else Context.jsToJava(result, Any::class.java)
    }

    override fun close() {}

    private fun <T> withContext(block: (Context) -> T): T {
        val context = Context.enter()
        try {
            context.optimizationLevel = -1
            return block(context)
        } finally {
            Context.exit()
        }
    }

    companion object {
        @JvmStatic
        fun create(): Duktape = Duktape()
    }
}
