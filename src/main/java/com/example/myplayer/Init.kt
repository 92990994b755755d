/*
 * Read-only pair of a nullable CatalogRef and a Cat list.
 */
package com.example.myplayer

class Init(val ref: CatalogRef?, val cats: List<Cat>)
