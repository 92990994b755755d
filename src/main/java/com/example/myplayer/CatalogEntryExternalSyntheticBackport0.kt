/*
 * Declares an empty class with no fields, methods or constructor parameters.
 */
package com.example.myplayer

class CatalogEntryExternalSyntheticBackport0
