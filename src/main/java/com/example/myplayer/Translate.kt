/*
 * Holds an in-memory table of English strings with translations into six more languages, plus the
 * lookup functions that show text in the language reported by I18n.lang. A call to tr first checks
 * the active language, then finds the row for the exact English string, then picks the column at
 * that language's index. It falls back to the English text whenever any step finds nothing. The
 * formatting overload translates the template first and fills in the arguments afterwards.
 * LanguageButton keeps a remembered open flag and shows LanguageDialog while it is set; the dialog
 * hands the tapped code to I18n.choose and then closes. The JvmName annotation compiles the
 * top-level functions into a class named I18nKt, which is the name Java callers must use.
 */
@file:JvmName("I18nKt")

package com.example.myplayer

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Language
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// English key -> [ar, fr, nl, de, es, it]. The default is English itself.
private val Dict: Map<String, Array<String>> = buildMap {

    // Each call adds one row keyed by the exact English string. Lookups are sensitive to case,
    // spacing and punctuation, so a caller passing "live tv" or "Live TV " gets that text back
    // untranslated. The map is built once, when the file's class is first initialised, and is
    // read-only afterwards.
    putTranslations("Live TV",          "البث المباشر", "TV en direct",        "Live-tv",          "Live-TV",          "TV en vivo",       "TV in diretta")
    putTranslations("Movies",           "أفلام",        "Films",               "Films",            "Filme",            "Películas",        "Film")
    putTranslations("Series",           "مسلسلات",      "Séries",              "Series",           "Serien",           "Series",           "Serie TV")
    putTranslations("Account",          "الحساب",       "Compte",              "Account",          "Konto",            "Cuenta",           "Account")
    putTranslations("Change Server",    "تغيير الخادم", "Changer de serveur",  "Server wijzigen",  "Server wechseln",  "Cambiar servidor", "Cambia server")
    putTranslations("Settings",         "الإعدادات",    "Paramètres",          "Instellingen",     "Einstellungen",    "Ajustes",          "Impostazioni")
    putTranslations("Reload Portal",    "إعادة تحميل البوابة", "Recharger le portail", "Portaal herladen", "Portal neu laden", "Recargar portal", "Ricarica portale")
    // EXIT is stored in capitals and is a different key from any mixed-case spelling. The
    // translations are kept in capitals too, so the label stays uppercase in every language.
    putTranslations("EXIT",             "خروج",          "QUITTER",             "AFSLUITEN",        "BEENDEN",          "SALIR",            "ESCI")
    // Several columns repeat the English word. Storing them still makes tr return that word from
    // the table rather than through the fallback; the visible result is the same either way.
    putTranslations("Catch-up",         "إعادة البث",   "Replay",              "Terugkijken",      "Catch-up",         "Catch-up",         "Catch-up")
    putTranslations("EPG",              "دليل البرامج", "Guide TV",            "TV-gids",          "TV-Programm",      "Guía TV",          "Guida TV")
    // Keys containing %s or %d are format templates. The vararg overload of tr looks up the
    // template, then runs String.format on the translated result, so each translation must keep
    // the same placeholders. For example, with French active, tr("Current Playlist: %s", "Home")
    // becomes "Playlist actuelle : Home".
    putTranslations("Current Playlist: %s",             "قائمة التشغيل الحالية: %s",             "Playlist actuelle : %s",      "Huidige afspeellijst: %s",     "Aktuelle Playlist: %s", "Lista actual: %s",      "Playlist attuale: %s")
    // Keys ending in a colon are separate entries from their bare forms, for example this row
    // versus a plain "Expired" further down. The caller's string must include the colon to match.
    putTranslations("Current Playlist Expired:",        "انتهت صلاحية قائمة التشغيل الحالية:",    "Playlist actuelle expirée :", "Huidige afspeellijst verlopen:", "Aktuelle Playlist abgelaufen:", "Lista actual caducada:", "Playlist attuale scaduta:")
    putTranslations("Expires: %s",      "ينتهي في: %s", "Expire le : %s",      "Verloopt op: %s",  "Läuft ab: %s",     "Caduca: %s",        "Scade: %s")
    // The key is lowercase, so a capitalised "Unlimited" would miss this row and be shown in
    // English.
    putTranslations("unlimited",        "غير محدود",    "illimité",            "onbeperkt",        "unbegrenzt",       "ilimitado",        "illimitato")

    // The dialog title reads this row through tr, so the picker's heading is always in the
    // language that was active when the dialog composed.
    putTranslations("Language",         "اللغة",        "Langue",              "Taal",             "Sprache",          "Idioma",           "Lingua")
    // This label becomes the first row of LanguageDialog, paired with the pseudo-code "auto"
    // rather than with a Lang entry.
    putTranslations("Auto (by my IP)",  "تلقائي (حسب IP)", "Auto (selon mon IP)", "Automatisch (via mijn IP)", "Automatisch (nach meiner IP)", "Automático (según mi IP)", "Automatico (in base al mio IP)")
    putTranslations("Device ID",        "معرّف الجهاز",  "ID de l'appareil",    "Apparaat-ID",      "Geräte-ID",        "ID del dispositivo", "ID dispositivo")
    putTranslations("Device Key",       "مفتاح الجهاز",  "Clé de l'appareil",   "Apparaatsleutel",  "Geräteschlüssel",  "Clave del dispositivo", "Chiave dispositivo")
    // The trailing space after the colon is part of the key, so "Device Key: " and "Device Key" on
    // the row above are looked up independently. Every translation keeps a trailing space as well,
    // so text appended after it stays separated.
    putTranslations("Device Key: ",     "مفتاح الجهاز: ", "Clé de l'appareil : ", "Apparaatsleutel: ", "Geräteschlüssel: ", "Clave del dispositivo: ", "Chiave dispositivo: ")
    // The French column puts a space before the colon and the others do not. Values are free-form;
    // only the key has to match the caller's text exactly.
    putTranslations("Mac Address: ",    "عنوان MAC: ",   "Adresse MAC : ",      "MAC-adres: ",      "MAC-Adresse: ",    "Dirección MAC: ",  "Indirizzo MAC: ")
    putTranslations("Licence",          "الترخيص",       "Licence",             "Licentie",         "Lizenz",           "Licencia",         "Licenza")
    putTranslations("Expiration",       "الانتهاء",      "Expiration",          "Vervaldatum",      "Ablauf",           "Vencimiento",      "Scadenza")
    putTranslations("Status",           "الحالة",        "Statut",              "Status",           "Status",           "Estado",           "Stato")
    putTranslations("Lifetime",         "مدى الحياة",    "À vie",               "Levenslang",       "Lebenslang",       "De por vida",      "A vita")
    putTranslations("Active",           "نشط",           "Actif",               "Actief",           "Aktiv",            "Activa",           "Attiva")
    putTranslations("Expired",          "منتهي",         "Expiré",              "Verlopen",         "Abgelaufen",       "Caducada",         "Scaduta")
    putTranslations("Connection",       "الاتصال",       "Connexion",           "Verbinding",       "Verbindung",       "Conexión",         "Connessione")
    // A key split over several source lines is still one literal. tr matches it only if the caller
    // passes the whole sentence character for character, including the final period.
    putTranslations("Offline: licence site unreachable, last recent verification used.",
        "غير متصل: تعذر الوصول إلى موقع الترخيص، تم استخدام آخر تحقق.",
        "Hors ligne : site de licence injoignable, dernière vérification utilisée.",
        "Offline: licentiesite onbereikbaar, laatste controle gebruikt.",
        "Offline: Lizenzseite nicht erreichbar, letzte Prüfung wird verwendet.",
        "Sin conexión: sitio de licencia inaccesible, se usa la última verificación.",
        "Offline: sito di licenza non raggiungibile, si usa l'ultima verifica.")
    // The key ends in the single ellipsis character, not three periods. A caller writing
    // "Loading..." would miss this row and get the English text back.
    putTranslations("Loading…", "جارٍ التحميل…", "Chargement…", "Laden…", "Wird geladen…", "Cargando…", "Caricamento…")
    putTranslations("Retry",            "إعادة المحاولة", "Réessayer",     "Opnieuw",          "Erneut versuchen", "Reintentar",       "Riprova")
    putTranslations("Back",             "رجوع",          "Retour",              "Terug",            "Zurück",           "Atrás",            "Indietro")
    putTranslations("Search",           "بحث",           "Rechercher",          "Zoeken",           "Suchen",           "Buscar",           "Cerca")
    putTranslations("Nothing here",     "لا شيء هنا",    "Rien ici",            "Niets hier",       "Hier ist nichts",  "Nada aquí",        "Niente qui")
    // The two spaces between the arrow glyph and the word are part of the key. Each translation
    // keeps the same glyph and spacing on the same side.
    putTranslations("‹  Previous",      "‹  السابق",     "‹  Précédent",         "‹  Vorige",         "‹  Zurück",         "‹  Anterior",       "‹  Precedente")
    putTranslations("Next  ›",          "التالي  ›",     "Suivant  ›",          "Volgende  ›",      "Weiter  ›",        "Siguiente  ›",     "Successivo  ›")
    // Only the Arabic column differs from the key here. The other five are stored as "OK" and
    // return the same text tr would have fallen back to.
    putTranslations("OK",               "موافق",         "OK",                  "OK",               "OK",               "OK",               "OK")
    putTranslations("Cancel",           "إلغاء",         "Annuler",             "Annuleren",        "Abbrechen",        "Cancelar",         "Annulla")

    putTranslations("Save",             "حفظ",           "Enregistrer",         "Opslaan",          "Speichern",        "Guardar",         "Salva")
    putTranslations("Done",             "تم",            "Terminé",             "Klaar",            "Fertig",           "Hecho",           "Fatto")
    putTranslations("Select a playlist first.", "اختر قائمة تشغيل أولاً.", "Sélectionnez d'abord une playlist.", "Selecteer eerst een afspeellijst.", "Wähle zuerst eine Playlist.", "Selecciona primero una lista.", "Seleziona prima una playlist.")
    putTranslations("Unable to load.",  "تعذر التحميل.", "Chargement impossible.", "Laden mislukt.",    "Laden fehlgeschlagen.", "No se pudo cargar.", "Impossibile caricare.")
    // The heart symbol and the space after it belong to the key. A caller that adds the symbol
    // separately must look up a row without it, and no such row exists here.
    putTranslations("♥ Favorites",      "♥ المفضلة",     "♥ Favoris",            "♥ Favorieten",      "♥ Favoriten",       "♥ Favoritos",      "♥ Preferiti")
    putTranslations("▶ Continue Watching", "▶ متابعة المشاهدة", "▶ Reprendre la lecture", "▶ Verder kijken", "▶ Weiterschauen", "▶ Seguir viendo", "▶ Continua a guardare")
    putTranslations("🕘 Last Watched",   "🕘 آخر ما شاهدته", "🕘 Derniers visionnages", "🕘 Laatst bekeken", "🕘 Zuletzt gesehen", "🕘 Visto recientemente", "🕘 Visti di recente")
    putTranslations("All",               "الكل",    "Tout",    "Alles",    "Alle",    "Todo",    "Tutti")

    putTranslations("Choose a channel",  "اختر قناة",  "Choisissez une chaîne", "Kies een zender", "Sender wählen", "Elige un canal", "Scegli un canale")
    putTranslations("Full screen",       "ملء الشاشة", "Plein écran",          "Volledig scherm", "Vollbild",       "Pantalla completa", "Schermo intero")
    putTranslations("No programme guide for this channel", "لا يوجد دليل برامج لهذه القناة", "Pas de guide des programmes pour cette chaîne", "Geen programmagids voor deze zender", "Kein Programm für diesen Sender", "Sin guía de programación para este canal", "Nessuna guida programmi per questo canale")
    // NOW, NEXT and LIVE in capitals are distinct from the mixed-case "Next  ›" row earlier, and
    // their translations differ.
    putTranslations("NOW",               "الآن",        "MAINTENANT",         "NU",                "JETZT",              "AHORA",             "ORA")
    putTranslations("NEXT",              "التالي",      "ENSUITE",            "DAARNA",            "DANACH",             "SIGUIENTE",         "DOPO")
    putTranslations("LIVE",              "مباشر",       "DIRECT",             "LIVE",              "LIVE",               "EN VIVO",           "LIVE")

    putTranslations("Order saved",       "تم حفظ الترتيب", "Ordre enregistré",   "Volgorde opgeslagen", "Reihenfolge gespeichert", "Orden guardado", "Ordine salvato")
    putTranslations("Limit reached for this category.", "تم الوصول إلى الحد الأقصى لهذه الفئة.", "Limite atteinte pour cette catégorie.", "Limiet bereikt voor deze categorie.", "Limit für diese Kategorie erreicht.", "Límite alcanzado para esta categoría.", "Limite raggiunto per questa categoria.")
    // The placeholder sits at different positions in different languages; Arabic puts it
    // mid-sentence. Formatting runs after lookup, so the argument lands wherever each translation
    // placed it. For example, with German active, tr("♥ %s added to Favorites", "News") gives "♥
    // News zu Favoriten hinzugefügt".
    putTranslations("♥ %s added to Favorites", "♥ تمت إضافة %s إلى المفضلة", "♥ %s ajouté aux Favoris", "♥ %s toegevoegd aan Favorieten", "♥ %s zu Favoriten hinzugefügt", "♥ %s añadido a Favoritos", "♥ %s aggiunto ai Preferiti")
    putTranslations("%s removed from Favorites", "تمت إزالة %s من المفضلة", "%s retiré des Favoris", "%s verwijderd uit Favorieten", "%s aus Favoriten entfernt", "%s eliminado de Favoritos", "%s rimosso dai Preferiti")
    putTranslations("Move",              "نقل",        "Déplacer",        "Verplaatsen",        "Verschieben",        "Mover",          "Sposta")
    putTranslations("Move up",           "للأعلى",     "Monter",          "Omhoog",             "Nach oben",          "Subir",          "Su")
    putTranslations("Move down",         "للأسفل",     "Descendre",       "Omlaag",             "Nach unten",         "Bajar",          "Giù")
    putTranslations("To top",            "إلى الأعلى", "Tout en haut",    "Naar boven",         "Ganz nach oben",     "Al principio",   "In cima")
    putTranslations("To bottom",         "إلى الأسفل", "Tout en bas",     "Naar onder",         "Ganz nach unten",    "Al final",       "In fondo")
    putTranslations("Add to Favorites",  "أضف إلى المفضلة", "Ajouter aux Favoris", "Toevoegen aan Favorieten", "Zu Favoriten hinzufügen", "Añadir a Favoritos", "Aggiungi ai Preferiti")
    putTranslations("Remove from Favorites", "إزالة من المفضلة", "Retirer des Favoris", "Verwijderen uit Favorieten", "Aus Favoriten entfernen", "Quitar de Favoritos", "Rimuovi dai Preferiti")
    putTranslations("Changes are saved automatically.", "يتم حفظ التغييرات تلقائياً.", "Les changements sont enregistrés automatiquement.", "Wijzigingen worden automatisch opgeslagen.", "Änderungen werden automatisch gespeichert.", "Los cambios se guardan automáticamente.", "Le modifiche vengono salvate automaticamente.")

    putTranslations("Add Playlist",      "إضافة قائمة تشغيل", "Ajouter une playlist", "Afspeellijst toevoegen", "Playlist hinzufügen", "Añadir lista", "Aggiungi playlist")
    putTranslations("Parental Control",  "الرقابة الأبوية",  "Contrôle parental",  "Ouderlijk toezicht",   "Kindersicherung",   "Control parental", "Controllo parentale")
    // ON and OFF in capitals are separate keys from the mixed-case "On" and "Off" in the subtitle
    // block below, and their translations differ. The exact string a screen passes decides which
    // wording appears.
    putTranslations("ON",                "مفعّل",            "ACTIVÉ",             "AAN",                  "AN",                "ACTIVADO",         "ATTIVO")
    putTranslations("OFF",               "معطّل",            "DÉSACTIVÉ",          "UIT",                  "AUS",               "DESACTIVADO",      "DISATTIVO")
    putTranslations("Change Playlist",   "تغيير قائمة التشغيل", "Changer de playlist", "Afspeellijst wijzigen", "Playlist wechseln", "Cambiar lista", "Cambia playlist")
    putTranslations("None hidden",       "لا شيء مخفي",    "Aucune masquée",  "Niets verborgen",   "Nichts ausgeblendet", "Ninguna oculta",   "Nessuna nascosta")
    // %d needs an integer argument. Passing a String makes String.format throw, and the formatting
    // overload then returns this English key with %d still in it; tr("%d hidden", "3") yields "%d
    // hidden".
    putTranslations("%d hidden",         "%d مخفية",       "%d masquées",     "%d verborgen",      "%d ausgeblendet",     "%d ocultas",       "%d nascoste")
    putTranslations("Hide Live Categories",   "إخفاء فئات البث المباشر", "Masquer les catégories Live", "Live-categorieën verbergen", "Live-Kategorien ausblenden", "Ocultar categorías en vivo", "Nascondi categorie Live")
    putTranslations("Hide VOD Categories",    "إخفاء فئات الأفلام", "Masquer les catégories VOD", "VOD-categorieën verbergen", "VOD-Kategorien ausblenden", "Ocultar categorías VOD", "Nascondi categorie VOD")
    putTranslations("Hide Series Categories", "إخفاء فئات المسلسلات", "Masquer les catégories Séries", "Seriecategorieën verbergen", "Serienkategorien ausblenden", "Ocultar categorías de series", "Nascondi categorie Serie")
    // This generic template is separate from the three fixed "Hide … Categories" rows above. The
    // Dutch column puts %s before a hyphen, so with Dutch active tr("Hide %s categories", "Live")
    // yields "Live-categorieën verbergen".
    putTranslations("Hide %s categories", "إخفاء فئات %s", "Masquer les catégories %s", "%s-categorieën verbergen", "%s-Kategorien ausblenden", "Ocultar categorías de %s", "Nascondi categorie %s")
    putTranslations("Live Channel Sort", "ترتيب القنوات", "Tri des chaînes Live", "Zendersortering", "Senderreihenfolge", "Orden de canales", "Ordine canali")
    putTranslations("Provider order",    "ترتيب المزوّد",  "Ordre du fournisseur", "Volgorde provider", "Reihenfolge des Anbieters", "Orden del proveedor", "Ordine del fornitore")
    putTranslations("Time Format",       "تنسيق الوقت",   "Format de l'heure",    "Tijdnotatie",      "Zeitformat",         "Formato de hora",   "Formato ora")
    putTranslations("24 hours",          "24 ساعة",       "24 heures",            "24 uur",           "24 Stunden",         "24 horas",          "24 ore")
    putTranslations("12 hours",          "12 ساعة",       "12 heures",            "12 uur",           "12 Stunden",         "12 horas",          "12 ore")
    putTranslations("External Player",   "مشغّل خارجي",  "Lecteur externe",      "Externe speler",   "Externer Player",    "Reproductor externo", "Lettore esterno")
    putTranslations("Built-in player",   "المشغّل المدمج", "Lecteur intégré",     "Ingebouwde speler", "Integrierter Player", "Reproductor integrado", "Lettore integrato")
    putTranslations("Subtitle Settings", "إعدادات الترجمة", "Réglages des sous-titres", "Ondertiteling", "Untertitel-Einstellungen", "Ajustes de subtítulos", "Impostazioni sottotitoli")
    putTranslations("Clear Cache",       "مسح الذاكرة المؤقتة", "Vider le cache", "Cache wissen",    "Cache leeren",       "Borrar caché",      "Svuota cache")
    putTranslations("Test Account",      "اختبار الحساب", "Tester le compte",     "Account testen",   "Konto testen",       "Probar cuenta",     "Prova account")
    // The period is part of the key, so "Cache cleared" without it would not be found.
    putTranslations("Cache cleared.",    "تم مسح الذاكرة المؤقتة.", "Cache vidé.", "Cache gewist.", "Cache geleert.", "Caché borrada.", "Cache svuotata.")
    putTranslations("Unable to clear the cache. Check the free space.", "تعذر مسح الذاكرة المؤقتة. تحقق من المساحة الفارغة.", "Impossible de vider le cache. Vérifiez l'espace libre.", "Cache wissen mislukt. Controleer de vrije ruimte.", "Cache konnte nicht geleert werden. Speicherplatz prüfen.", "No se pudo borrar la caché. Revisa el espacio libre.", "Impossibile svuotare la cache. Controlla lo spazio libero.")
    putTranslations("Checking…",          "جارٍ التحقق…",   "Vérification…",       "Controleren…",       "Prüfe…",             "Comprobando…",      "Controllo…")
    putTranslations("No account information for this playlist.", "لا توجد معلومات حساب لهذه القائمة.", "Aucune information de compte pour cette playlist.", "Geen accountgegevens voor deze afspeellijst.", "Keine Kontoinformationen für diese Playlist.", "Sin información de cuenta para esta lista.", "Nessuna informazione account per questa playlist.")
    putTranslations("Unable to check the account.", "تعذر التحقق من الحساب.", "Impossible de vérifier le compte.", "Account controleren mislukt.", "Konto konnte nicht geprüft werden.", "No se pudo comprobar la cuenta.", "Impossibile verificare l'account.")
    putTranslations("Create a 4-digit PIN", "أنشئ رمز PIN من 4 أرقام", "Créez un code PIN à 4 chiffres", "Maak een pincode van 4 cijfers", "4-stelligen PIN erstellen", "Crea un PIN de 4 dígitos", "Crea un PIN di 4 cifre")
    putTranslations("Enter PIN to disable", "أدخل PIN للتعطيل", "Entrez le PIN pour désactiver", "Voer pincode in om uit te schakelen", "PIN zum Deaktivieren eingeben", "Introduce el PIN para desactivar", "Inserisci il PIN per disattivare")
    putTranslations("Wrong PIN",         "رمز PIN خاطئ",  "PIN incorrect",        "Onjuiste pincode",  "Falscher PIN",      "PIN incorrecto",    "PIN errato")

    putTranslations("Subtitle preview",  "معاينة الترجمة", "Aperçu des sous-titres", "Voorbeeld ondertitel", "Untertitelvorschau", "Vista previa de subtítulos", "Anteprima sottotitoli")
    putTranslations("Size",  "الحجم", "Taille",     "Grootte",  "Größe",     "Tamaño",  "Dimensione")
    putTranslations("Color", "اللون", "Couleur",    "Kleur",    "Farbe",     "Color",   "Colore")
    putTranslations("Background", "الخلفية", "Arrière-plan", "Achtergrond", "Hintergrund", "Fondo", "Sfondo")
    // These mixed-case On and Off rows are the subtitle-block variants; their French and Italian
    // wording differs from the uppercase rows in the settings block.
    putTranslations("On",  "تشغيل", "Activé",    "Aan",  "An",       "Activado", "Attivo")
    putTranslations("Off", "إيقاف", "Désactivé", "Uit",  "Aus",      "Desactivado", "Disattivato")
    putTranslations("White",  "أبيض", "Blanc",   "Wit",     "Weiß",    "Blanco",  "Bianco")
    putTranslations("Yellow", "أصفر", "Jaune",   "Geel",    "Gelb",    "Amarillo", "Giallo")
    putTranslations("Cyan",   "سماوي", "Cyan",   "Cyaan",   "Cyan",    "Cian",    "Ciano")
    putTranslations("Available for Xtream playlists only.", "متاح لقوائم Xtream فقط.", "Disponible uniquement pour les playlists Xtream.", "Alleen beschikbaar voor Xtream-afspeellijsten.", "Nur für Xtream-Playlists verfügbar.", "Solo disponible para listas Xtream.", "Disponibile solo per le playlist Xtream.")

    putTranslations("Unable to load the categories.", "تعذر تحميل الفئات.", "Impossible de charger les catégories.", "Categorieën laden mislukt.", "Kategorien konnten nicht geladen werden.", "No se pudieron cargar las categorías.", "Impossibile caricare le categorie.")
    putTranslations("Unable to start the player.", "تعذر تشغيل المشغّل.", "Impossible de démarrer le lecteur.", "Speler starten mislukt.", "Player konnte nicht gestartet werden.", "No se pudo iniciar el reproductor.", "Impossibile avviare il lettore.")
    putTranslations("External",          "خارجي",      "Externe",             "Extern",           "Extern",              "Externo",             "Esterno")
    // This mixed-case row and the all-caps SUBTITLES row further down are independent keys, with
    // different Dutch and Spanish casing.
    putTranslations("Subtitles",         "الترجمة",    "Sous-titres",         "Ondertitels",      "Untertitel",          "Subtítulos",          "Sottotitoli")
    putTranslations("Audio",             "الصوت",      "Audio",               "Audio",            "Audio",               "Audio",               "Audio")
    putTranslations("Previous channel",  "القناة السابقة", "Chaîne précédente", "Vorige zender",    "Vorheriger Sender",   "Canal anterior",      "Canale precedente")
    putTranslations("Next channel",      "القناة التالية", "Chaîne suivante",   "Volgende zender",  "Nächster Sender",     "Canal siguiente",     "Canale successivo")
    putTranslations("Pause",             "إيقاف مؤقت", "Pause",               "Pauze",            "Pause",               "Pausa",               "Pausa")
    putTranslations("Play",              "تشغيل",      "Lecture",             "Afspelen",         "Wiedergabe",          "Reproducir",          "Riproduci")
    putTranslations("Max",               "الأقصى",     "Max",                 "Max",              "Max",                 "Máx",                 "Max")
    // "Auto" on its own is a separate row from the longer "Auto (by my IP)" used as the picker's
    // first entry.
    putTranslations("Auto",              "تلقائي",     "Auto",                "Auto",             "Auto",                "Auto",                "Auto")
    // The number inside the key is literal text, not a placeholder. A different number of seconds
    // would need its own row, as the "Back 15 seconds" row below has.
    putTranslations("Forward 15 seconds","تقديم 15 ثانية", "Avancer de 15 secondes", "15 seconden vooruit", "15 Sekunden vor",  "Adelantar 15 segundos", "Avanti di 15 secondi")
    putTranslations("Resume playback from last position", "متابعة التشغيل من آخر موضع", "Reprendre la lecture là où vous vous êtes arrêté", "Hervat afspelen vanaf de laatste positie", "Wiedergabe an der letzten Position fortsetzen", "Reanudar desde la última posición", "Riprendi dall'ultima posizione")

    putTranslations("YES",   "نعم",   "OUI",   "JA",   "JA",   "SÍ",   "SÌ")
    putTranslations("NO",    "لا",    "NON",   "NEE",  "NEIN", "NO",   "NO")
    putTranslations("Downloader", "التحميل", "Téléchargeur", "Downloader", "Downloader", "Descargas", "Download")
    putTranslations("Download",  "تحميل",  "Télécharger", "Downloaden", "Herunterladen", "Descargar", "Scarica")
    putTranslations("Install",   "تثبيت",  "Installer",   "Installeren", "Installieren", "Instalar",  "Installa")
    // Like "Loading…", this key ends in the single ellipsis character. Its Arabic value is the
    // same text as the Arabic "Loading…" value, so both keys show identically in Arabic.
    putTranslations("Downloading…", "جارٍ التحميل…", "Téléchargement…", "Downloaden…", "Wird heruntergeladen…", "Descargando…", "Download in corso…")

    // The whole sentence, including the seven-day figure, is a single key. Changing the number
    // means editing the key, every call site passing it, and all six translations together.
    putTranslations("MiPlayer Pro is free to try for 7 days. After this period, you are welcome to pay a small amount to support the app",
        "يمكنك تجربة MiPlayer Pro مجانًا لمدة 7 أيام. بعد هذه المدة، يمكنك دفع مبلغ بسيط لدعم التطبيق",
        "MiPlayer Pro est gratuit pendant 7 jours. Ensuite, vous pouvez payer un petit montant pour soutenir l'application",
        "MiPlayer Pro is 7 dagen gratis te proberen. Daarna kun je een klein bedrag betalen om de app te steunen",
        "MiPlayer Pro ist 7 Tage kostenlos testbar. Danach können Sie einen kleinen Betrag zahlen, um die App zu unterstützen",
        "MiPlayer Pro es gratis durante 7 días. Después, puedes pagar una pequeña cantidad para apoyar la app",
        "MiPlayer Pro è gratuito per 7 giorni. Dopo, puoi pagare una piccola somma per sostenere l'app")
    // This sentence and the later "Use following information to upload…" row are different keys
    // with different wording. Each is matched only by its own exact text.
    putTranslations("Use the following information to activate your device or renew your licence at",
        "استخدم المعلومات التالية لتفعيل جهازك أو تجديد ترخيصك على",
        "Utilisez les informations suivantes pour activer votre appareil ou renouveler votre licence sur",
        "Gebruik de volgende gegevens om je apparaat te activeren of je licentie te verlengen op",
        "Verwenden Sie die folgenden Angaben, um Ihr Gerät zu aktivieren oder Ihre Lizenz zu verlängern auf",
        "Usa la siguiente información para activar tu dispositivo o renovar tu licencia en",
        "Usa le seguenti informazioni per attivare il dispositivo o rinnovare la licenza su")
    putTranslations("Scan with your phone", "امسح الرمز بهاتفك", "Scannez avec votre téléphone", "Scan met je telefoon", "Mit dem Handy scannen", "Escanea con tu teléfono", "Inquadra con il telefono")
    putTranslations("I already paid, check again", "دفعت بالفعل، تحقق مجددًا", "J'ai déjà payé, vérifier à nouveau", "Ik heb al betaald, controleer opnieuw", "Bereits bezahlt, erneut prüfen", "Ya pagué, comprobar de nuevo", "Ho già pagato, controlla di nuovo")
    putTranslations("Back 15 seconds",   "رجوع 15 ثانية",   "Reculer de 15 secondes", "15 seconden terug", "15 Sekunden zurück",  "Retroceder 15 segundos", "Indietro di 15 secondi")
    // The file extensions inside the sentence are kept unchanged in every column, and the key
    // includes them, so they must match exactly.
    putTranslations("No subtitles inside this video. Load a .srt / .vtt / .ass file below.",
        "لا توجد ترجمة داخل هذا الفيديو. حمّل ملف .srt / .vtt / .ass أدناه.",
        "Aucun sous-titre dans cette vidéo. Chargez un fichier .srt / .vtt / .ass ci-dessous.",
        "Geen ondertitels in deze video. Laad hieronder een .srt / .vtt / .ass-bestand.",
        "Keine Untertitel in diesem Video. Lade unten eine .srt / .vtt / .ass-Datei.",
        "Este vídeo no tiene subtítulos. Carga abajo un archivo .srt / .vtt / .ass.",
        "Nessun sottotitolo in questo video. Carica sotto un file .srt / .vtt / .ass.")
    putTranslations("Load subtitle file…", "تحميل ملف ترجمة…", "Charger un fichier de sous-titres…", "Ondertitelbestand laden…", "Untertiteldatei laden…", "Cargar archivo de subtítulos…", "Carica file sottotitoli…")
    // The argument is inserted as given and is not translated. A file name passed here appears
    // verbatim in every language.
    putTranslations("Loaded: %s", "تم التحميل: %s", "Chargé : %s", "Geladen: %s", "Geladen: %s", "Cargado: %s", "Caricato: %s")
    // %% in the template becomes a literal percent sign after formatting, so with German active
    // tr("Size: %d%%", 120) yields "Größe: 120%". Shown through the single-argument tr instead,
    // the doubled %% and the %d stay visible.
    putTranslations("Size: %d%%",       "الحجم: %d%%",       "Taille : %d%%",      "Grootte: %d%%",        "Größe: %d%%",           "Tamaño: %d%%",        "Dimensione: %d%%")
    // Only the template is translated; the argument is inserted as given. A colour name must
    // already have gone through tr: with Spanish active, tr("Yellow") gives "Amarillo", and
    // tr("Color: %s", that) gives "Color: Amarillo".
    putTranslations("Color: %s",        "اللون: %s",         "Couleur : %s",       "Kleur: %s",            "Farbe: %s",             "Color: %s",           "Colore: %s")
    putTranslations("Background: %s",   "الخلفية: %s",       "Arrière-plan : %s",  "Achtergrond: %s",      "Hintergrund: %s",       "Fondo: %s",           "Sfondo: %s")
    putTranslations("Only one audio track.", "مسار صوتي واحد فقط.", "Une seule piste audio.", "Slechts één audiospoor.", "Nur eine Audiospur.", "Solo una pista de audio.", "Una sola traccia audio.")
    // String.format prints a null argument for %s as the text "null", so a missing error code
    // still produces a full message rather than falling back to the key.
    putTranslations("Playback error (%s)", "خطأ في التشغيل (%s)", "Erreur de lecture (%s)", "Afspeelfout (%s)", "Wiedergabefehler (%s)", "Error de reproducción (%s)", "Errore di riproduzione (%s)")
    // The all-caps headings are distinct keys from the mixed-case "Subtitles" and "Audio" rows
    // above, even where a column holds the same word.
    putTranslations("SUBTITLES",         "الترجمة",    "SOUS-TITRES",       "ONDERTITELS",        "UNTERTITEL",        "SUBTÍTULOS",        "SOTTOTITOLI")
    putTranslations("STYLE",             "النمط",      "STYLE",             "STIJL",              "STIL",              "ESTILO",            "STILE")
    putTranslations("AUDIO",             "الصوت",      "AUDIO",             "AUDIO",              "AUDIO",             "AUDIO",             "AUDIO")
    // The Arabic column has no letter case, so its value here is identical to what a mixed-case
    // key would carry.
    putTranslations("PLAYBACK SPEED",    "سرعة التشغيل", "VITESSE DE LECTURE", "AFSPEELSNELHEID",   "WIEDERGABEGESCHWINDIGKEIT", "VELOCIDAD DE REPRODUCCIÓN", "VELOCITÀ DI RIPRODUZIONE")
    putTranslations("Fit",               "ملاءمة",     "Ajusté",            "Passend",            "Einpassen",         "Ajustar",           "Adatta")
    putTranslations("Stretch",           "تمديد",      "Étirer",            "Uitrekken",          "Strecken",          "Estirar",           "Allunga")
    putTranslations("Zoom",              "تكبير",      "Zoom",              "Zoom",               "Zoom",              "Zoom",              "Zoom")
    putTranslations("No channel with catch-up on this playlist.", "لا توجد قناة بخاصية إعادة البث في هذه القائمة.", "Aucune chaîne avec replay dans cette playlist.", "Geen zender met terugkijken in deze afspeellijst.", "Kein Sender mit Catch-up in dieser Playlist.", "Ningún canal con catch-up en esta lista.", "Nessun canale con catch-up in questa playlist.")
    putTranslations("No recorded programme for this channel.", "لا توجد برامج مسجّلة لهذه القناة.", "Aucun programme enregistré pour cette chaîne.", "Geen opgenomen programma's voor deze zender.", "Keine aufgezeichneten Sendungen für diesen Sender.", "Sin programas grabados para este canal.", "Nessun programma registrato per questo canale.")
    putTranslations("The programme guide needs an Xtream account (or a get.php link). This playlist has none.",
        "دليل البرامج يتطلب حساب Xtream (أو رابط get.php). هذه القائمة لا تحتوي على حساب.",
        "Le guide des programmes nécessite un compte Xtream (ou un lien get.php). Cette playlist n'en a pas.",
        "De programmagids heeft een Xtream-account (of get.php-link) nodig. Deze afspeellijst heeft er geen.",
        "Das Programm benötigt ein Xtream-Konto (oder einen get.php-Link). Diese Playlist hat keins.",
        "La guía necesita una cuenta Xtream (o un enlace get.php). Esta lista no tiene.",
        "La guida richiede un account Xtream (o un link get.php). Questa playlist non ne ha.")
    putTranslations("Scan QR to add playlist.", "امسح رمز QR لإضافة قائمة تشغيل.", "Scannez le QR pour ajouter une playlist.", "Scan de QR om een afspeellijst toe te voegen.", "QR scannen, um eine Playlist hinzuzufügen.", "Escanea el QR para añadir una lista.", "Scansiona il QR per aggiungere una playlist.")

    // Translations keep "MAC" in Latin letters, so the value a user reads still matches the
    // characters printed elsewhere.
    putTranslations("Your MAC is Activated.", "تم تفعيل عنوان MAC الخاص بك.", "Votre MAC est activée.", "Je MAC is geactiveerd.", "Deine MAC ist aktiviert.", "Tu MAC está activada.", "Il tuo MAC è attivato.")
    putTranslations("Your licence has expired.", "انتهت صلاحية ترخيصك.", "Votre licence a expiré.", "Je licentie is verlopen.", "Deine Lizenz ist abgelaufen.", "Tu licencia ha caducado.", "La tua licenza è scaduta.")
    putTranslations("To add/manage the playlists, use following values on website:",
        "لإضافة/إدارة قوائم التشغيل، استخدم القيم التالية على الموقع:",
        "Pour ajouter/gérer les playlists, utilisez ces valeurs sur le site :",
        "Gebruik deze waarden op de website om afspeellijsten toe te voegen/beheren:",
        "Nutze diese Werte auf der Website, um Playlists hinzuzufügen/zu verwalten:",
        "Para añadir/gestionar listas, usa estos valores en el sitio web:",
        "Per aggiungere/gestire le playlist, usa questi valori sul sito:")
    // This row is distinct from "Mac Address: " earlier, which carries a trailing colon and space.
    // Both must stay for callers that pass either form.
    putTranslations("Mac Address",        "عنوان MAC",          "Adresse MAC",                  "MAC-adres",        "MAC-Adresse",        "Dirección MAC",       "Indirizzo MAC")
    putTranslations("Connected",          "متصل",               "Connectée",                    "Verbonden",        "Verbunden",          "Conectada",           "Connessa")
    putTranslations("Edit",               "تعديل",              "Modifier",                     "Bewerken",         "Bearbeiten",         "Editar",              "Modifica")
    putTranslations("Edit Playlist",      "تعديل قائمة التشغيل", "Modifier la playlist",          "Afspeellijst bewerken", "Playlist bearbeiten", "Editar lista",      "Modifica playlist")
    // The key uses the typographic apostrophe in "doesn’t". A caller typing a straight apostrophe
    // would not match and would see the English sentence.
    putTranslations("MiPlayer Pro doesn’t sell playlists or subscriptions.", "MiPlayer Pro لا يبيع قوائم تشغيل أو اشتراكات.", "MiPlayer Pro ne vend ni playlists ni abonnements.", "MiPlayer Pro verkoopt geen afspeellijsten of abonnementen.", "MiPlayer Pro verkauft keine Playlists oder Abonnements.", "MiPlayer Pro no vende listas ni suscripciones.", "MiPlayer Pro non vende playlist o abbonamenti.")
    putTranslations("MiPlayer Pro is a general media player and doesn’t include any content or playlists.", "MiPlayer Pro مشغّل وسائط عام ولا يتضمن أي محتوى أو قوائم تشغيل.", "MiPlayer Pro est un lecteur multimédia général et n'inclut aucun contenu ni playlist.", "MiPlayer Pro is een algemene mediaspeler en bevat geen content of afspeellijsten.", "MiPlayer Pro ist ein allgemeiner Mediaplayer und enthält keine Inhalte oder Playlists.", "MiPlayer Pro es un reproductor general y no incluye contenido ni listas.", "MiPlayer Pro è un lettore multimediale generico e non include contenuti o playlist.")
    putTranslations("Playlists",          "قوائم التشغيل",      "Playlists",                    "Afspeellijsten",   "Playlists",          "Listas",              "Playlist")
    putTranslations("Refresh",            "تحديث",              "Actualiser",                   "Vernieuwen",       "Aktualisieren",      "Actualizar",          "Aggiorna")
    putTranslations("Manage on website",  "الإدارة عبر الموقع", "Gérer sur le site",            "Beheren op de website", "Auf der Website verwalten", "Gestionar en el sitio web", "Gestisci sul sito")
    putTranslations("Playlists added here are saved on this device.", "قوائم التشغيل المضافة هنا تُحفظ على هذا الجهاز.", "Les playlists ajoutées ici sont enregistrées sur cet appareil.", "Hier toegevoegde afspeellijsten worden op dit apparaat opgeslagen.", "Hier hinzugefügte Playlists werden auf diesem Gerät gespeichert.", "Las listas añadidas aquí se guardan en este dispositivo.", "Le playlist aggiunte qui vengono salvate su questo dispositivo.")
    putTranslations("Device ID (MAC)",    "معرّف الجهاز (MAC)", "ID de l'appareil (MAC)",        "Apparaat-ID (MAC)", "Geräte-ID (MAC)",   "ID del dispositivo (MAC)", "ID dispositivo (MAC)")
    putTranslations("License active",     "الترخيص نشط",       "Licence active",               "Licentie actief",  "Lizenz aktiv",       "Licencia activa",     "Licenza attiva")
    putTranslations("License expired",    "انتهى الترخيص",     "Licence expirée",              "Licentie verlopen", "Lizenz abgelaufen", "Licencia caducada",   "Licenza scaduta")
    putTranslations("No playlist. Tap Add Playlist.", "لا توجد قائمة تشغيل. اضغط على إضافة قائمة تشغيل.", "Aucune playlist. Appuyez sur Ajouter une playlist.", "Geen afspeellijst. Tik op Afspeellijst toevoegen.", "Keine Playlist. Tippe auf Playlist hinzufügen.", "Ninguna lista. Pulsa Añadir lista.", "Nessuna playlist. Tocca Aggiungi playlist.")
    putTranslations("Selected",           "محددة",              "Sélectionnée",                 "Geselecteerd",     "Ausgewählt",         "Seleccionada",        "Selezionata")
    putTranslations("Delete",             "حذف",                "Supprimer",                    "Verwijderen",      "Löschen",            "Eliminar",            "Elimina")
    putTranslations("Playlist name",      "اسم قائمة التشغيل",  "Nom de la playlist",           "Naam afspeellijst", "Playlist-Name",      "Nombre de la lista",  "Nome playlist")
    putTranslations("M3U URL",            "رابط M3U",           "URL M3U",                      "M3U-URL",          "M3U-URL",            "URL M3U",             "URL M3U")
    putTranslations("Server (http://host:port)", "الخادم (http://host:port)", "Serveur (http://host:port)", "Server (http://host:port)", "Server (http://host:port)", "Servidor (http://host:port)", "Server (http://host:port)")
    putTranslations("Paste",              "لصق",                "Coller",                       "Plakken",          "Einfügen",           "Pegar",               "Incolla")
    putTranslations("Paste the full M3U link from your provider.", "الصق رابط M3U الكامل من مزوّد الخدمة.", "Collez le lien M3U complet reçu de votre fournisseur.", "Plak de volledige M3U-link van je provider.", "Füge den vollständigen M3U-Link deines Anbieters ein.", "Pega el enlace M3U completo de tu proveedor.", "Incolla il link M3U completo del tuo fornitore.")
    // Translations may use either apostrophe style freely, since only the key is compared.
    putTranslations("Check the address and the required fields.", "تحقق من العنوان والحقول المطلوبة.", "Vérifiez l’adresse et les champs obligatoires.", "Controleer het adres en de verplichte velden.", "Prüfe die Adresse und die Pflichtfelder.", "Revisa la dirección y los campos obligatorios.", "Controlla l'indirizzo e i campi obbligatori.")
    putTranslations("Username",           "اسم المستخدم",       "Nom d'utilisateur",            "Gebruikersnaam",   "Benutzername",       "Usuario",             "Nome utente")
    putTranslations("Password",           "كلمة المرور",        "Mot de passe",                 "Wachtwoord",       "Passwort",           "Contraseña",          "Password")
    putTranslations("Resume",             "متابعة",             "Reprendre",                    "Hervatten",        "Fortsetzen",         "Reanudar",            "Riprendi")
    putTranslations("Watch",              "شاهد",               "Regarder",                     "Kijken",           "Ansehen",            "Ver",                 "Guarda")
    putTranslations("Continue",           "تابع",               "Continuer",                    "Doorgaan",         "Weiter",             "Continuar",           "Continua")
    putTranslations("Your rating",        "تقييمك",             "Votre note",                   "Jouw beoordeling", "Deine Bewertung",    "Tu valoración",       "La tua valutazione")
    putTranslations("Tap a star to rate", "اضغط على نجمة للتقييم", "Touchez une étoile pour noter", "Tik op een ster om te beoordelen", "Tippe auf einen Stern zum Bewerten", "Toca una estrella para valorar", "Tocca una stella per valutare")
    // The season number fills %d after lookup, so with Spanish active tr("Season %d", 2) yields
    // "Temporada 2".
    putTranslations("Season %d",          "الموسم %d",          "Saison %d",                    "Seizoen %d",       "Staffel %d",         "Temporada %d",        "Stagione %d")
    putTranslations("Episodes",           "الحلقات",            "Épisodes",                     "Afleveringen",     "Folgen",             "Episodios",           "Episodi")
    putTranslations("No description available.", "لا يوجد وصف.", "Aucune description disponible.", "Geen beschrijving beschikbaar.", "Keine Beschreibung verfügbar.", "Sin descripción disponible.", "Nessuna descrizione disponibile.")
    putTranslations("Director: %s",       "المخرج: %s",         "Réalisateur : %s",             "Regisseur: %s",    "Regie: %s",          "Director: %s",        "Regia: %s")
    putTranslations("Server URL + Port",  "رابط الخادم + المنفذ", "URL du serveur + port",      "Server-URL + poort", "Server-URL + Port", "URL del servidor + puerto", "URL server + porta")

    putTranslations("Cast",               "الممثلون",              "Distribution",              "Acteurs",                "Besetzung",              "Reparto",                "Cast")
    // The bare "Cast" row above and this template are separate entries. A caller joining "Cast"
    // and a name itself would get the bare row's wording, not this one.
    putTranslations("Cast: %s",           "التمثيل: %s",            "Distribution : %s",         "Cast: %s",               "Besetzung: %s",          "Reparto: %s",            "Cast: %s")
    putTranslations("Use following information to upload your playlist or to extend expire date at", "استخدم المعلومات التالية لرفع قائمة التشغيل أو لتمديد تاريخ الانتهاء على", "Utilisez les informations suivantes pour envoyer votre playlist ou prolonger la date d'expiration sur", "Gebruik de volgende gegevens om je afspeellijst te uploaden of de vervaldatum te verlengen op", "Verwenden Sie die folgenden Daten, um Ihre Playlist hochzuladen oder das Ablaufdatum zu verlängern unter", "Usa la siguiente información para subir tu lista o ampliar la fecha de caducidad en", "Usa le seguenti informazioni per caricare la tua playlist o prorogare la scadenza su")
    putTranslations("Your playlist has expired", "انتهت صلاحية قائمة التشغيل الخاصة بك", "Votre playlist a expiré", "Je afspeellijst is verlopen", "Ihre Playlist ist abgelaufen", "Tu lista ha caducado", "La tua playlist è scaduta")
    putTranslations("Playlist: %s",        "قائمة التشغيل: %s",     "Playlist : %s",             "Afspeellijst: %s",       "Playlist: %s",           "Lista: %s",              "Playlist: %s")
    // Dates are inserted exactly as the caller formatted them. tr changes only the surrounding
    // words, not the date's own layout.
    putTranslations("Expired on: %s",      "انتهت الصلاحية في: %s", "Expirée le : %s",           "Verlopen op: %s",        "Abgelaufen am: %s",      "Caducó el: %s",          "Scaduta il: %s")
    putTranslations("Contact your reseller to renew your subscription, or contact support.", "اتصل بالموزّع لتجديد اشتراكك، أو اتصل بالدعم.", "Contactez votre revendeur pour renouveler votre abonnement, ou contactez le support.", "Neem contact op met je reseller om je abonnement te verlengen, of neem contact op met de ondersteuning.", "Wenden Sie sich an Ihren Reseller, um Ihr Abonnement zu verlängern, oder an den Support.", "Contacta con tu revendedor para renovar tu suscripción, o contacta con el soporte.", "Contatta il tuo rivenditore per rinnovare l'abbonamento, oppure contatta il supporto.")
    // The lowercase "playlist" makes this a different key from "Change Playlist" in the settings
    // block. Its Spanish value also differs: "Cambiar de lista" here versus "Cambiar lista" there.
    putTranslations("Change playlist", "تغيير قائمة التشغيل", "Changer de playlist", "Afspeellijst wijzigen", "Playlist wechseln", "Cambiar de lista", "Cambia playlist")
}

/**
 * Extension on the mutable map that buildMap's builder lambda receives, so each table line calls
 * it unqualified. The parameter order fixes the column layout: Arabic at index 0, French 1, Dutch
 * 2, German 3, Spanish 4, Italian 5. tr reads the column at the active Lang's index, so each
 * language's index must equal its position here. Since the arity is fixed, every row has exactly
 * six entries.
 */
private fun MutableMap<String, Array<String>>.putTranslations(en: String, ar: String, fr: String, nl: String, de: String, es: String, it: String) {
    // Plain assignment overwrites. A second call with the same English key replaces the first row,
    // and the later one is what tr returns.
    this[en] = arrayOf(ar, fr, nl, de, es, it)
}

/** Translate an English source string to the active language. Returns the
 *  input unchanged when English is active or no translation exists. */
fun tr(text: String): String {
    // The active language is read once, so the English check and the column lookup below both use
    // the same value.
    val l = I18n.lang
    // English has no column in the table, so it returns before the map lookup. tr("Movies") with
    // English active returns "Movies" unchanged.
    if (l == Lang.EN) return text
    // This is an exact-match lookup. Any string not registered above, including text that is
    // already translated or built by concatenation, comes back exactly as it was passed.
    val row = Dict[text] ?: return text
    // getOrNull turns an index outside 0..5 into null instead of throwing, so a language without a
    // column falls back to English. For a language whose index is 1, the French column,
    // tr("Settings") returns "Paramètres".
    val out = row.getOrNull(l.index)
    // An empty cell is treated like a missing one, so a blank translation shows the English key
    // instead of an empty label.
    return if (out.isNullOrEmpty()) text else out
}

/** Translate a format key then apply args to the *translated* string, e.g.
 *  tr("Playback error (%s)", code). Falls back to the key if formatting fails. */
fun tr(text: String, vararg args: Any?): String =
    try { String.format(tr(text), *args) } catch (e: Exception) { text }

/** Small language chip; opens a picker. */
@Composable
fun LanguageButton(modifier: Modifier = Modifier) {
    // remember keeps the flag across recompositions of this chip. It starts false and is reset
    // only through the dialog's onClose; leaving the composition discards it, so the picker never
    // reopens on its own.
    var open by remember { mutableStateOf(false) }
    // One shape instance is shared by clip, border and the click modifier, so the rounded fill,
    // the outline and the clickable outline all use the same corners.
    val shape = RoundedCornerShape(18.dp)
    // The caller's modifier comes first and the inner padding last. clip runs before background so
    // the fill is rounded, and padding follows the click modifier so the padded area is part of
    // what can be clicked.
    Row(
        modifier
            .clip(shape).background(Mi.tile)
            .border(1.dp, Mi.line, shape)
            .tvClickable(shape) { open = true }
            .padding(horizontal = 12.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // contentDescription is null, so the icon is treated as decorative. The language code
        // shown beside it is the chip's only text.
        Icon(Icons.Filled.Language, contentDescription = null,
            modifier = Modifier.size(18.dp), tint = Mi.hot)
        Spacer(Modifier.width(6.dp))
        // The chip shows the active language's code, uppercased, read from I18n.lang each time
        // this composes. It does not come from the string table.
        Text(I18n.lang.code.uppercase(), color = Color.White, fontSize = 13.sp)
    }

    // The dialog is composed only while the flag is true. Its onClose resets the flag, which is
    // the only path shown that hides it again.
    if (open) LanguageDialog(onClose = { open = false })
}

/**
 * Lists an "auto" entry followed by one row per Lang entry, and marks the current choice with a
 * tint, bold text and a check mark. A tapped row is applied through I18n.choose. The dialog keeps
 * no state of its own: the caller decides when it is shown and must hide it in onClose, which runs
 * on a row tap, on the Cancel button and on dismiss.
 */
@Composable
fun LanguageDialog(onClose: () -> Unit) {
    // The context is captured once so the isAuto check and every row's click handler pass the same
    // one to I18n.
    val ctx = LocalContext.current
    // This is read once per composition. It decides whether the auto row or a language row gets
    // the highlight.
    val auto = I18n.isAuto(ctx)
    // "auto" is a pseudo-code placed before the real codes, so the list has one more row than Lang
    // has entries. Only the auto label goes through tr; each Lang entry's label is shown exactly
    // as the entry stores it.
    val rows = listOf("auto" to tr("Auto (by my IP)")) + Lang.entries.map { it.code to it.label }

    // The confirm slot holds the only button, labelled Cancel, and it just closes the dialog.
    // Choosing happens by tapping a row, so there is no separate confirm step. The list is capped
    // at 320 dp tall and scrolls past that.
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = { TextButton(onClick = onClose) { Text(tr("Cancel"), color = MaterialTheme.colorScheme.primary) } },
        title = { Text(tr("Language"), color = Color.White, fontWeight = FontWeight.SemiBold) },
        text = {
            LazyColumn(Modifier.heightIn(max = 320.dp)) {
                // Each Pair is destructured into the code handed to I18n.choose and the label
                // shown to the user.
                items(rows) { (code, name) ->
                    val on = if (auto) code == "auto" else code == I18n.lang.code
                    // The click modifier comes before background and padding, so the whole padded
                    // row, including the highlighted area, responds to a click.
                    Row(
                        Modifier.fillMaxWidth()
                            .tvClickable(RoundedCornerShape(8.dp)) {
                                // choose runs before onClose, so the new code is handed over
                                // before the caller hides the dialog. Tapping the row that is
                                // already marked still calls choose with the same code.
                                I18n.choose(ctx, code)
                                onClose()
                            }
                            .background(if (on) MaterialTheme.colorScheme.primary.copy(alpha = 0.2f) else Color.Transparent)
                            .padding(horizontal = 14.dp, vertical = 12.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // weight(1f) gives the label all remaining width, which pushes the check
                        // mark to the row's end edge.
                        Text(name, color = Color.White, fontSize = 15.sp,
                            fontWeight = if (on) FontWeight.Bold else FontWeight.Normal,
                            modifier = Modifier.weight(1f))
                        // The check mark repeats the tint and bold highlight with a glyph, so the
                        // current choice stays visible even where the tint is hard to see.
                        if (on) Text("✓", color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold)
                    }
                }
            }
        },
        containerColor = Mi.panel,
        titleContentColor = Color.White
    )
}
