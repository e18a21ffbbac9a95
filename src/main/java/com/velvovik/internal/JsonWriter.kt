/*
 * Each bracket pair pushes and pops a scope code on an int stack. Before any value is written, the
 * top code decides whether a comma goes first and moves the scope to its non-empty form, and
 * name() does the same for object members. Calls in the wrong place throw IllegalStateException.
 * The caller passes the codes and brackets, e.g. beginBracket(3, "{") then endBracket(3, 5, "}").
 */
package com.velvovik.internal

/**
 * Streams JSON into a StringBuilder. Scope codes: 1 empty array, 2 non-empty array, 3 empty
 * object, 4 name written, 5 non-empty object, 6 empty document, 7 non-empty document.
 */
class JsonWriter {

    @JvmField
    val builder = StringBuilder()

    private var stack = IntArray(32)
    private var size = 1

    init {
        stack[0] = 6
    }

    private fun push(scope: Int) {
        // The capacity doubles when the stack is full, so nesting depth has no fixed limit.
        if (size == stack.size) stack = stack.copyOf(size * 2)
        stack[size++] = scope
    }

    /**
     * In an empty array (1), the first value writes no comma and turns the scope into 2, so the
     * second value adds a comma. After a name (4), the object becomes 5. A document takes one
     * value, because 7 falls through to the throw.
     */
    private fun beforeValue() {
        when (stack[size - 1]) {
            1 -> stack[size - 1] = 2
            2 -> builder.append(',')
            4 -> stack[size - 1] = 5
            6 -> stack[size - 1] = 7
            else -> throw IllegalStateException("Nesting problem")
        }
    }

    fun beginBracket(empty: Int, open: String): JsonWriter {
        beforeValue()
        push(empty)
        builder.append(open)
        return this
    }

    /**
     * Closes the innermost scope, which must be either the empty or the non-empty form given.
     */
    fun endBracket(empty: Int, nonEmpty: Int, close: String): JsonWriter {
        val context = stack[size - 1]
        if (context != empty && context != nonEmpty) throw IllegalStateException("Nesting problem")
        // Popping leaves the parent's code as beforeValue already set it when the bracket opened.
        size--
        builder.append(close)
        return this
    }

    fun name(name: String): JsonWriter {
        when (stack[size - 1]) {
            5 -> builder.append(',')
            3 -> {}
            else -> throw IllegalStateException("Nesting problem")
        }
        stack[size - 1] = 4
        string(name)
        builder.append(':')
        return this
    }

    fun value(value: String?): JsonWriter {
        beforeValue()
        if (value == null) builder.append("null") else string(value)
        return this
    }

    fun value(value: Int): JsonWriter {
        beforeValue()
        builder.append(value)
        return this
    }

    fun value(value: Long): JsonWriter {
        beforeValue()
        builder.append(value)
        return this
    }

    fun value(value: Double): JsonWriter {
        beforeValue()
        // NaN and the infinities have no JSON form, so they are written as 0.
        builder.append(if (value.isNaN() || value.isInfinite()) "0" else value.toString())
        return this
    }

    fun value(value: Float): JsonWriter = value(value.toDouble())

    fun value(value: Boolean): JsonWriter {
        beforeValue()
        builder.append(value)
        return this
    }

    fun writeIntFields(name1: String, value1: Int, name2: String, value2: Int): JsonWriter {
        return name(name1).value(value1).name(name2).value(value2)
    }

    private fun string(value: String) {
        builder.append('"')
        for (c in value) {
            when {
                c == '"' -> builder.append("\\\"")
                c == '\\' -> builder.append("\\\\")
                c == '\n' -> builder.append("\\n")
                c == '\r' -> builder.append("\\r")
                c == '\t' -> builder.append("\\t")
                c < ' ' || c == '\u2028' || c == '\u2029' ->
                    builder.append(String.format("\\u%04x", c.code))
                else -> builder.append(c)
            }
        }
        builder.append('"')
    }
}
