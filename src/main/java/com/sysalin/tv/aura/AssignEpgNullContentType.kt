package com.sysalin.tv.aura

// Default content type for list items: none.
internal object AssignEpgNullContentType : Function1<Any, Any?> {
        /**
         * Ignores the item, so every item falls in one content type.
         */
        override fun invoke(it: Any): Any? {
            return null
        }
    }
