/*
 * Three sort options: ascending by name, descending, or the source's own order.
 */
package com.brabetor.core.api

enum class SortOrder {
    A_TO_Z,
    Z_TO_A,
    DEFAULT
    ;
}
