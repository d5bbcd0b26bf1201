package cz.dorvezo.data.nrewrite

import android.text.InputType

/**
 * A single item of a rewrite rule.
 */
abstract class RuleItem : RuleItemAvailability, ContentDescription {

    /**
     * Type of the rule item.
     */
    abstract val type: Int

    /**
     * The title is used as a subtitle in an edit dialog.
     */
    abstract val title: String

    /**
     * Abstraction for an input of arbitrary type.
     */
    interface Param {

        /**
         * Current value of the param.
         */
        val value: String

        /**
         * The [inputType] will be used if the input type is a text box.
         */
        val inputType: Int?

        /**
         * The [hint] will be displayed in a subtitle of the edit dialog.
         */
        val hint: String

        /**
         * Returns a new Param of the same kind with the given value; the receiver is left
         * unchanged.
         */
        fun withValue(value: String): Param

        companion object {
            /**
             * Defaults to the phone input type, while ofText uses the text input type.
             */
            operator fun invoke(value: String = "", hint: String = "", inputType: Int = InputType.TYPE_CLASS_PHONE): Param =
                    TextParam(value, hint, inputType)
            /**
             * Booleans are stored as "1" or "0" strings; for example ofBool(true) has value "1".
             */
            fun ofBool(value: Boolean, hint: String = ""): Param =
                    BoolParam(if (value) "1" else "0", hint)

            fun ofText(value: String = "", hint: String = ""): Param =
                    invoke(value, hint, InputType.TYPE_CLASS_TEXT)
        }

        private data class TextParam(
                override val value: String,
                override val hint: String,
                override val inputType: Int

        ) : Param {
            override fun withValue(value: String) = copy(value = value)
        }

        private data class BoolParam(
                override val value: String,
                override val hint: String

        ) : Param {

            /**
             * Null marks a non-text input, so no text input type applies.
             */
            override val inputType: Int?
                get() = null

            override fun withValue(value: String) = copy(value = value)
        }
    }

    abstract override val prefix: String

    /**
     * Param with content of the item that can be changed by the user.
     */
    abstract override var param: Param?

    /**
     * Changes [param] according to the given [value].
     */
    fun setParam(value: String?) {
        // A null value leaves the current param unchanged.
        if (value != null) {
            // While param is null, this does nothing: a param is never created here, only replaced
            // with one of the same kind.
            param = param?.withValue(value)
        }
    }
}
