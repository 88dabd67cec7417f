/*
 * Defines the full settings model and its JSON round trip. toJson writes every field into one
 * indented object, with enums stored by name and with custom settings, Morse bindings and app
 * profiles as nested objects and arrays. fromJson reverses this through the private JSONObject
 * extensions at the end of the file, fills absent fields from a default instance and clamps the
 * cursor timings. Any key added to toJson must also be read in fromJson. Enum constants must keep
 * their names, since stored files refer to them by name.
 */
package com.evroro.custom.model

import org.json.JSONArray
import org.json.JSONObject

const val SIDE_KEY_DEVICE_PATH = "/dev/input/event2"
const val SIDE_KEY_CODE = 672

/**
 * Default for unknownMorseToast, used both for a fresh AppSettings and when an imported file lacks
 * that key.
 */
const val DEFAULT_UNKNOWN_MORSE_TOAST = "\u672a\u77e5\u64cd\u4f5c\u5e8f\u5217"

/**
 * Everything the app edits and the module reads. toJson / fromJson is the one form used for
 * persistence, the framework's remote preferences, export and import.
 */
data class AppSettings(
    val enabled: Boolean = true,
    val operationMode: OperationMode = OperationMode.SIMPLE,
    val singleAction: ActionType = ActionType.NONE,
    val singleCustom: CustomActionSettings = CustomActionSettings(),
    val singleWakeScreen: Boolean = false,
    val singleVibrationEnabled: Boolean = false,
    val doubleAction: ActionType = ActionType.NONE,
    val doubleCustom: CustomActionSettings = CustomActionSettings(),
    val doubleWakeScreen: Boolean = false,
    val doubleVibrationEnabled: Boolean = false,
    val longAction: ActionType = ActionType.NONE,
    val longCustom: CustomActionSettings = CustomActionSettings(),
    val longWakeScreen: Boolean = false,
    val longVibrationEnabled: Boolean = false,
    val vibrationEnabled: Boolean = false,
    val unknownMorseToast: String = DEFAULT_UNKNOWN_MORSE_TOAST,
    val morseBindings: List<MorseBinding> = emptyList(),
    val volumeUpCombination: SideKeyCombinationAction = SideKeyCombinationAction.NONE,
    val volumeDownCombination: SideKeyCombinationAction = SideKeyCombinationAction.NONE,
    val cursorControlEnabled: Boolean = false,
    val cursorLongPressMs: Long = DEFAULT_CURSOR_LONG_PRESS_MS,
    val cursorRepeatIntervalMs: Long = DEFAULT_CURSOR_REPEAT_INTERVAL_MS,
    val appProfiles: List<AppProfile> = emptyList()
) {
    /**
     * Each enum is written by name. org.json's put with a null value removes the key, so a profile
     * action or commonAction of null is simply absent, and enumOrNull reads that back as null.
     * toString(2) indents the output by two spaces.
     */
    fun toJson(): String = JSONObject()
        .put("enabled", enabled).put("operationMode", operationMode.name)
        .put("singleAction", singleAction.name).put("singleCustom", singleCustom.toJson())
        .put("singleWakeScreen", singleWakeScreen).put("singleVibrationEnabled", singleVibrationEnabled)
        .put("doubleAction", doubleAction.name).put("doubleCustom", doubleCustom.toJson())
        .put("doubleWakeScreen", doubleWakeScreen).put("doubleVibrationEnabled", doubleVibrationEnabled)
        .put("longAction", longAction.name).put("longCustom", longCustom.toJson())
        .put("longWakeScreen", longWakeScreen).put("longVibrationEnabled", longVibrationEnabled)
        .put("vibrationEnabled", vibrationEnabled).put("unknownMorseToast", unknownMorseToast)
        .put("morseBindings", JSONArray(morseBindings.map { binding ->
            JSONObject().put("sequence", binding.sequence).put("action", binding.action.name)
                .put("custom", binding.custom.toJson()).put("wakeScreen", binding.wakeScreen)
                .put("vibrationEnabled", binding.vibrationEnabled)
        }))
        .put("volumeUpCombination", volumeUpCombination.name).put("volumeDownCombination", volumeDownCombination.name)
        .put("cursorControlEnabled", cursorControlEnabled).put("cursorLongPressMs", cursorLongPressMs)
        .put("cursorRepeatIntervalMs", cursorRepeatIntervalMs)
        .put("appProfiles", JSONArray(appProfiles.map { profile ->
            JSONObject().put("packageName", profile.packageName).put("label", profile.label)
                .put("enabled", profile.enabled)
                .put("singleAction", profile.singleAction?.name).put("singleCustom", profile.singleCustom.toJson())
                .put("doubleAction", profile.doubleAction?.name).put("doubleCustom", profile.doubleCustom.toJson())
                .put("longAction", profile.longAction?.name).put("longCustom", profile.longCustom.toJson())
        }))
        .toString(2)

    companion object {
        // This single default instance supplies every fallback in fromJson and, through
        // DEFAULT_KEYS, the set of recognized top-level keys.
        private val DEFAULT = AppSettings()

        /**
         * Missing fields take their defaults. Throws on text that is not JSON, on an object that
         * holds none of these fields (a foreign file) and on an unknown enum name.
         */
        fun fromJson(text: String): AppSettings {
            // The JSONObject constructor throws JSONException when the text is not a JSON object.
            val o = JSONObject(text)
            // A file matching none of the known keys is rejected with IllegalArgumentException: {}
            // or {"theme":1} fail, while {"enabled":false} passes and yields defaults everywhere
            // else.
            require(o.keys().asSequence().any { it in DEFAULT_KEYS }) { "not a settings file" }
            // In a Morse binding, sequence is read with getString and throws when absent, while
            // the other fields fall back to NONE or false. In an app profile, packageName likewise
            // throws when absent, and a missing label falls back to the packageName. Cursor
            // timings are clamped into their MIN..MAX ranges, so 5000 for cursorLongPressMs
            // becomes 1000 and 10 for cursorRepeatIntervalMs becomes 16.
            return AppSettings(
                enabled = o.optBoolean("enabled", DEFAULT.enabled),
                operationMode = o.enum("operationMode", DEFAULT.operationMode),
                singleAction = o.enum("singleAction", DEFAULT.singleAction),
                singleCustom = o.custom("singleCustom"),
                singleWakeScreen = o.optBoolean("singleWakeScreen", DEFAULT.singleWakeScreen),
                singleVibrationEnabled = o.optBoolean("singleVibrationEnabled", DEFAULT.singleVibrationEnabled),
                doubleAction = o.enum("doubleAction", DEFAULT.doubleAction),
                doubleCustom = o.custom("doubleCustom"),
                doubleWakeScreen = o.optBoolean("doubleWakeScreen", DEFAULT.doubleWakeScreen),
                doubleVibrationEnabled = o.optBoolean("doubleVibrationEnabled", DEFAULT.doubleVibrationEnabled),
                longAction = o.enum("longAction", DEFAULT.longAction),
                longCustom = o.custom("longCustom"),
                longWakeScreen = o.optBoolean("longWakeScreen", DEFAULT.longWakeScreen),
                longVibrationEnabled = o.optBoolean("longVibrationEnabled", DEFAULT.longVibrationEnabled),
                vibrationEnabled = o.optBoolean("vibrationEnabled", DEFAULT.vibrationEnabled),
                unknownMorseToast = o.optString("unknownMorseToast", DEFAULT.unknownMorseToast),
                morseBindings = o.objects("morseBindings").map { b ->
                    MorseBinding(
                        sequence = b.getString("sequence"),
                        action = b.enum("action", ActionType.NONE),
                        custom = b.custom("custom"),
                        wakeScreen = b.optBoolean("wakeScreen", false),
                        vibrationEnabled = b.optBoolean("vibrationEnabled", false)
                    )
                },
                volumeUpCombination = o.enum("volumeUpCombination", DEFAULT.volumeUpCombination),
                volumeDownCombination = o.enum("volumeDownCombination", DEFAULT.volumeDownCombination),
                cursorControlEnabled = o.optBoolean("cursorControlEnabled", DEFAULT.cursorControlEnabled),
                cursorLongPressMs = o.optLong("cursorLongPressMs", DEFAULT.cursorLongPressMs)
                    .coerceIn(MIN_CURSOR_LONG_PRESS_MS, MAX_CURSOR_LONG_PRESS_MS),
                cursorRepeatIntervalMs = o.optLong("cursorRepeatIntervalMs", DEFAULT.cursorRepeatIntervalMs)
                    .coerceIn(MIN_CURSOR_REPEAT_INTERVAL_MS, MAX_CURSOR_REPEAT_INTERVAL_MS),
                appProfiles = o.objects("appProfiles").map { p ->
                    AppProfile(
                        packageName = p.getString("packageName"),
                        label = p.optString("label", p.getString("packageName")),
                        enabled = p.optBoolean("enabled", true),
                        singleAction = p.enumOrNull<ActionType>("singleAction"),
                        singleCustom = p.custom("singleCustom"),
                        doubleAction = p.enumOrNull<ActionType>("doubleAction"),
                        doubleCustom = p.custom("doubleCustom"),
                        longAction = p.enumOrNull<ActionType>("longAction"),
                        longCustom = p.custom("longCustom")
                    )
                }
            )
        }

        // Computed on first use from the serialized default, so every key that toJson writes
        // counts as recognized, with no separate list to keep in step.
        private val DEFAULT_KEYS by lazy { JSONObject(DEFAULT.toJson()).keys().asSequence().toSet() }
    }
}

/**
 * Writes all seven fields; empty strings are kept, while a null commonAction drops its key.
 */
private fun CustomActionSettings.toJson(): JSONObject = JSONObject()
    .put("shortcutId", shortcutId).put("packageName", packageName).put("activityName", activityName)
    .put("intentAction", intentAction).put("urlScheme", urlScheme).put("shellCommand", shellCommand)
    .put("commonAction", commonAction?.name)

private fun JSONObject.custom(key: String): CustomActionSettings {
    // A missing key, a JSON null or a non-object value yields default CustomActionSettings.
    val o = optJSONObject(key) ?: return CustomActionSettings()
    // Each absent string field reads as the empty string that optString returns by default.
    return CustomActionSettings(
        shortcutId = o.optString("shortcutId"),
        packageName = o.optString("packageName"),
        activityName = o.optString("activityName"),
        intentAction = o.optString("intentAction"),
        urlScheme = o.optString("urlScheme"),
        shellCommand = o.optString("shellCommand"),
        commonAction = o.enumOrNull<CommonAction>("commonAction")
    )
}

/**
 * isNull is true for both a missing key and a JSON null; any other value must match a constant
 * name exactly, or enumValueOf throws IllegalArgumentException.
 */
private inline fun <reified E : Enum<E>> JSONObject.enumOrNull(key: String): E? =
    if (isNull(key)) null else enumValueOf<E>(getString(key))

/**
 * The default replaces only an absent or null value; an unknown name still throws through
 * enumOrNull.
 */
private inline fun <reified E : Enum<E>> JSONObject.enum(key: String, default: E): E = enumOrNull<E>(key) ?: default

private fun JSONObject.objects(key: String): List<JSONObject> {
    // A missing or non-array value gives an empty list.
    val array = optJSONArray(key) ?: return emptyList()
    // getJSONObject throws if any element is not an object, which aborts the whole fromJson call.
    return List(array.length()) { array.getJSONObject(it) }
}
