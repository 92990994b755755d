package com.example.myplayer

import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken

// Lecture en flux des réponses JSON du serveur de catalogue.
object CatalogJson {
    // Lit un objet JSON et ne garde que les valeurs chaîne ou nombre des clés
    // de `keep` (toutes si `keep` est null) ; les autres valeurs sont sautées.
    fun fields(reader: JsonReader, keep: Set<String>? = null): Map<String, String> {
        val f = HashMap<String, String>()
        reader.beginObject()
        while (reader.hasNext()) {
            val k = reader.nextName()
            // Unlisted keys are skipped before peeking, so their nested values are never parsed.
            if (keep != null && k !in keep) {
                reader.skipValue()
                continue
            }
            when (reader.peek()) {
                // Numbers keep their textual form, and a repeated key keeps its last value.
                JsonToken.STRING, JsonToken.NUMBER -> f[k] = reader.nextString()
                else -> reader.skipValue()
            }
        }
        reader.endObject()
        return f
    }

    // Parcourt un tableau JSON, émet chaque élément-objet (ignore les null / scalaires).
    // `emit` reçoit les champs de l'entrée ; `check` est appelé avant chaque
    // élément (no-op par défaut).
    inline fun array(
        reader: JsonReader,
        check: () -> Unit = {},
        keep: Set<String>? = null,
        emit: (Map<String, String>) -> Unit,
    ) {
        // This check runs before anything is consumed, so an error object fails with this message.
        if (reader.peek() != JsonToken.BEGIN_ARRAY) throw IllegalArgumentException("Réponse du serveur invalide : liste attendue.")
        reader.beginArray()
        while (reader.hasNext()) {
            // Runs before skipped elements too, so it can stop between any two items.
            check()
            if (reader.peek() == JsonToken.BEGIN_OBJECT) emit(fields(reader, keep)) else reader.skipValue()
        }
        reader.endArray()
    }
}
