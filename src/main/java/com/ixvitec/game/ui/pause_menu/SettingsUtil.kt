/*
 * Keeps the game's numeric settings and on-screen control button layouts in JSON files under
 * SAMP/player_settings and pushes them to native code. Settings live in three category files keyed
 * by SettingParamId enum names; in memory they are cached per category as Int id to value maps,
 * and a change flows through the cache, then the file, then updateMenuParam, and optionally
 * requestCefSettingsUpdate. Button layouts for the on-foot and in-vehicle groups are cached as
 * whole objects, edited in place and written back in full. loadDefaultSetting is the startup path:
 * it reads every category, sends each value to native code, asks CEF to refresh once and then
 * applies the button positions.
 */
package com.ixvitec.game.ui.pause_menu

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.ixvitec.game.core.Samp
import java.io.File
import java.io.IOException

object SettingsUtil {
    
    private val gson = Gson()
    
    private const val CONTROL_SETTINGS = "control_settings.json"
    private const val GRAPHIC_SETTINGS = "graphic_settings.json"
    private const val INTERFACE_SETTINGS = "interface_settings.json"
    private const val ON_FOOT_BUTTON_SETTINGS = "on_foot_button_settings.json"
    private const val ON_VEHICLE_BUTTON_SETTINGS = "on_vehicle_button_settings.json"
    
    /**
     * Per-category cache of parameter id to value. The map that getCachedSettingsOrLoad returns is
     * the one stored here, so mutating it changes the cache directly; saveSettings later replaces
     * it with a copy.
     */
    private val settingsCache = mutableMapOf<SettingsCategory, MutableMap<Int, Int>>()
    
    /**
     * Null until the first load or reset of that group. After that the same objects are returned
     * and mutated in place by validation and updateButtonPosition, so the cache and what is
     * written to disk stay in step.
     */
    private var cachedOnFootButtons: OnFootControlButton? = null
    private var cachedOnVehicleButtons: OnVehicleControlButton? = null
    
    /**
     * Startup path. loadAllSettings fills the cache for all three categories, each value is pushed
     * to native code one by one, and only then is one CEF refresh requested, so the view reads a
     * complete set. Button positions are applied last.
     */
    @JvmStatic
    fun loadDefaultSetting() {
        val allSettings = loadAllSettings()
        allSettings.forEach { (_, settingsMap) ->
            settingsMap.forEach { (paramId, value) ->
                updateMenuParam(paramId, value) // C++ функция
            }
        }

        requestCefSettingsUpdate()
        loadButtonPositions()
    }

    /**
     * Native counterparts: updateMenuParam takes one parameter id and value,
     * requestCefSettingsUpdate takes no arguments and is called once after a batch of changes.
     */
    external fun updateMenuParam(paramId: Int, value: Int)
    
    external fun requestCefSettingsUpdate()
    
    @JvmStatic
    fun updateSetting(paramId: Int, value: Int): Boolean {
        return updateSettingInternal(paramId, value, updateCef = true)
    }
    
    @JvmStatic
    fun updateSettingWithoutCefUpdate(paramId: Int, value: Int): Boolean {
        return updateSettingInternal(paramId, value, updateCef = false)
    }
    
    /**
     * Returns false with no side effect when the id is not a SettingParamId value or has no
     * category. Otherwise the order is cache, file, native, then optional CEF refresh, so whatever
     * the view reads after the refresh is already stored.
     */
    private fun updateSettingInternal(paramId: Int, value: Int, updateCef: Boolean): Boolean {
        val settingParamId = SettingParamId.values().find { it.value == paramId } ?: return false
        val category = DefaultSettings.getCategory(settingParamId) ?: return false
        
        val currentSettings = getCachedSettingsOrLoad(category)
        
        currentSettings[paramId] = value
        
        settingsCache[category] = currentSettings
        
        saveSettings(category, currentSettings)
        
        updateMenuParam(paramId, value)
        
        if (updateCef) {
            requestCefSettingsUpdate()
        }
        
        return true
    }
    
    /**
     * Returns null both for an unknown id and for an id missing from its category map, which
     * happens when the file on disk does not contain that key.
     */
    fun getSettingValue(paramId: Int): Int? {
        val settingParamId = SettingParamId.values().find { it.value == paramId } ?: return null
        val category = DefaultSettings.getCategory(settingParamId) ?: return null
        
        val settings = getCachedSettingsOrLoad(category)
        return settings[paramId]
    }
    
    fun getSetting(paramId: Int): GameSetting? {
        val value = getSettingValue(paramId)
        return value?.let { GameSetting(paramId = paramId, value = it) }
    }
    
    @JvmStatic
    fun resetSetting(paramId: Int): Boolean {
        return resetSettingInternal(paramId, updateCef = true)
    }
    
    /**
     * Same flow as updateSettingInternal, but the value comes from DefaultSettings and an id with
     * no default also yields false.
     */
    private fun resetSettingInternal(paramId: Int, updateCef: Boolean): Boolean {
        val settingParamId = SettingParamId.values().find { it.value == paramId } ?: return false
        val defaultValue = DefaultSettings.getDefaultValue(settingParamId) ?: return false
        val category = DefaultSettings.getCategory(settingParamId) ?: return false
        
        val currentSettings = getCachedSettingsOrLoad(category)
        
        currentSettings[paramId] = defaultValue
        
        settingsCache[category] = currentSettings
        
        saveSettings(category, currentSettings)
        
        updateMenuParam(paramId, defaultValue)
        
        if (updateCef) {
            requestCefSettingsUpdate()
        }
        
        return true
    }
    
    /**
     * Each reset skips its own CEF refresh and a single refresh is sent at the end. Tab names
     * other than "controls", "interfaces" and "graphics" reset nothing, yet the refresh is still
     * requested.
     */
    @JvmStatic
    fun resetSettingsTab(tab: String) {
        when (tab) {
            "controls" -> {
                resetSettingInternal(SettingParamId.TOUCH_STEERING_WHEEL.value, updateCef = false)
                resetSettingInternal(SettingParamId.CAMERA_SENSITIVITY.value, updateCef = false)
                resetSettingInternal(SettingParamId.AIM_SENSITIVITY.value, updateCef = false)
            }
            "interfaces" -> {
                resetSettingInternal(SettingParamId.CHAT_FONT_SIZE.value, updateCef = false)
                resetSettingInternal(SettingParamId.CHAT_FONT_WEIGHT.value, updateCef = false)
            }
            "graphics" -> {
                resetSettingInternal(SettingParamId.BRIGHTNESS.value, updateCef = false)
                resetSettingInternal(SettingParamId.SPECIAL_EFFECTS_QUALITY.value, updateCef = false)
                resetSettingInternal(SettingParamId.CAR_REFLECTION.value, updateCef = false)
                resetSettingInternal(SettingParamId.SHADOW_QUALITY.value, updateCef = false)
                resetSettingInternal(SettingParamId.RESOLUTION.value, updateCef = false)
                resetSettingInternal(SettingParamId.FPS_LIMIT.value, updateCef = false)
                resetSettingInternal(SettingParamId.SHOW_FPS.value, updateCef = false)
                resetSettingInternal(SettingParamId.DRAWING_RANGE.value, updateCef = false)
                resetSettingInternal(SettingParamId.VOLUME.value, updateCef = false)
                resetSettingInternal(SettingParamId.WATER_QUALITY.value, updateCef = false)
            }
        }

        requestCefSettingsUpdate()
    }
    
    /**
     * Применяет графический пресет поверх сохранённых настроек графики:
     * одно чтение файла, одна запись и обновление кэша категории GRAPHIC.
     */
    @JvmStatic
    fun applyGraphicPreset(context: Context, preset: Map<Int, Int>) {
        // Resolves the directory from the given context rather than Samp.activity; the relative
        // path matches getPlayerSettingsDir.
        val dir = File(context.getExternalFilesDir(null) ?: context.filesDir, "SAMP/player_settings")
        val file = File(dir, GRAPHIC_SETTINGS)

        // Preset values override file values, which themselves override defaults. For example,
        // defaults {BRIGHTNESS: a}, file {BRIGHTNESS: b} and preset {BRIGHTNESS: c} produce c.
        val merged = readGraphicSettings(file).toMutableMap()
        preset.forEach { (paramId, value) -> merged[paramId] = value }

        dir.mkdirs()
        try {
            val namedData = merged.mapKeys { (key, _) ->
                paramIdToEnumName(key) ?: key.toString()
            }
            file.writeText(gson.toJson(namedData))
        } catch (e: IOException) {
            e.printStackTrace()
        }

        // Only the file and the GRAPHIC cache entry change here; neither updateMenuParam nor
        // requestCefSettingsUpdate is called.
        settingsCache[SettingsCategory.GRAPHIC] = merged
    }

    /** Значения [DefaultSettings.graphic], поверх которых наложены значения из файла.
     * При ошибке чтения возвращаются только умолчания. */
    private fun readGraphicSettings(file: File): MutableMap<Int, Int> {
        // Starts from every graphic default, so the result always holds every default key. File
        // keys with unknown enum names are skipped. The copy at the next step keeps result
        // defaults-only for the catch branch, even when parsing fails partway.
        val result: MutableMap<Int, Int> = DefaultSettings.graphic.mapKeys { it.key.value }.toMutableMap()
        if (!file.exists()) return result
        return try {
            val type = object : TypeToken<Map<String, Int>>() {}.type
            val loaded: Map<String, Int> = gson.fromJson(file.readText(), type) ?: emptyMap()
            val merged = result.toMutableMap()
            loaded.forEach { (name, value) -> enumNameToParamId(name)?.let { merged[it] = value } }
            merged
        } catch (e: Exception) {
            e.printStackTrace()
            result
        }
    }

    /**
     * Cache hits return a read-only copy, so callers cannot change the cache through the result.
     * On a miss the file is read (or created) and a mutable copy is cached.
     */
    fun loadSettings(category: SettingsCategory): Map<Int, Int> {
        settingsCache[category]?.let { return it.toMap() }
        
        val fileName = getFilenameForCategory(category)
        val loadedSettings = loadSettingsFromFile(fileName, category)
        settingsCache[category] = loadedSettings.toMutableMap()
        
        return loadedSettings
    }
    
    /**
     * The cache is updated even when the file write fails, because saveSettingsToFile only prints
     * IOExceptions.
     */
    fun saveSettings(category: SettingsCategory, settings: Map<Int, Int>) {
        settingsCache[category] = settings.toMutableMap()
        
        val fileName = getFilenameForCategory(category)
        saveSettingsToFile(fileName, settings)
    }
    
    /**
     * Fills the cache for GRAPHIC, CONTROL and INTERFACE as a side effect of loadSettings.
     */
    fun loadAllSettings(): Map<SettingsCategory, Map<Int, Int>> {
        return mapOf(
            SettingsCategory.GRAPHIC to loadSettings(SettingsCategory.GRAPHIC),
            SettingsCategory.CONTROL to loadSettings(SettingsCategory.CONTROL),
            SettingsCategory.INTERFACE to loadSettings(SettingsCategory.INTERFACE)
        )
    }
    
    /**
     * With a category, only that entry is dropped and re-read; with null, the whole cache is
     * cleared and all three categories are re-read from disk.
     */
    fun reloadSettings(category: SettingsCategory? = null) {
        if (category != null) {
            settingsCache.remove(category)
            loadSettings(category)
        } else {
            settingsCache.clear()
            loadAllSettings()
        }
    }
    
    /**
     * On a miss, loadSettings has already cached its own copy; getOrPut then replaces it with the
     * mutable map returned here, so callers mutate the cached instance.
     */
    private fun getCachedSettingsOrLoad(category: SettingsCategory): MutableMap<Int, Int> {
        return settingsCache.getOrPut(category) {
            loadSettings(category).toMutableMap()
        }
    }
    
    /**
     * A missing file is created from the category defaults. An existing file is used as-is: keys
     * it lacks are not filled from the defaults. Unreadable or malformed JSON falls back to the
     * defaults without rewriting the file.
     */
    private fun loadSettingsFromFile(fileName: String, category: SettingsCategory): Map<Int, Int> {
        val file = getSettingsFilePath(fileName)
        
        // Если файл не существует, создаем его с дефолтными значениями
        if (!file.exists()) {
            val defaultSettings = getDefaultSettingsForCategory(category)
            file.parentFile?.mkdirs()
            try {
                saveSettingsToFile(fileName, defaultSettings)
                return defaultSettings
            } catch (e: IOException) {
                e.printStackTrace()
                return defaultSettings
            }
        }
        
        return try {
            val json = file.readText()
            val type = object : TypeToken<Map<String, Int>>() {}.type
            // Gson returns null for empty text; that case is treated as an empty object, so the
            // result is an empty map rather than the defaults.
            val loadedData: Map<String, Int> = gson.fromJson(json, type) ?: emptyMap()
            
            // Преобразуем строковые ключи обратно в Int ID
            loadedData.mapNotNull { (key, value) ->
                val paramId = enumNameToParamId(key)
                if (paramId != null) paramId to value else null
            }.toMap()
        } catch (e: Exception) {
            e.printStackTrace()
            getDefaultSettingsForCategory(category)
        }
    }
    
    /**
     * Keys are written as enum names. An id with no SettingParamId entry is written as its decimal
     * string, which enumNameToParamId cannot map back, so such entries are dropped on the next
     * read.
     */
    private fun saveSettingsToFile(fileName: String, settings: Map<Int, Int>) {
        val file = getSettingsFilePath(fileName)
        file.parentFile?.mkdirs()
        
        try {
            // Преобразуем Int ID в строковые имена перечислений для сохранения
            val namedData = settings.mapKeys { (key, _) ->
                paramIdToEnumName(key) ?: key.toString()
            }
            val json = gson.toJson(namedData)
            file.writeText(json)
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }
    
    private fun getSettingsFilePath(fileName: String): File {
        return File(getPlayerSettingsDir(), fileName)
    }
    
    private fun getFilenameForCategory(category: SettingsCategory): String {
        return when (category) {
            SettingsCategory.CONTROL -> CONTROL_SETTINGS
            SettingsCategory.GRAPHIC -> GRAPHIC_SETTINGS
            SettingsCategory.INTERFACE -> INTERFACE_SETTINGS
        }
    }
    
    /**
     * Linear search over SettingParamId; null when no entry carries this value.
     */
    private fun paramIdToEnumName(paramId: Int): String? {
        return SettingParamId.values().find { it.value == paramId }?.name
    }
    
    /**
     * valueOf throws IllegalArgumentException for a name that is not an exact, case-sensitive enum
     * constant name; that is turned into null.
     */
    private fun enumNameToParamId(name: String): Int? {
        return try {
            SettingParamId.valueOf(name).value
        } catch (e: IllegalArgumentException) {
            null
        }
    }
    
    /**
     * DefaultSettings maps are keyed by SettingParamId; they are rekeyed to the Int ids used
     * everywhere else in this object.
     */
    private fun getDefaultSettingsForCategory(category: SettingsCategory): Map<Int, Int> {
        return when (category) {
            SettingsCategory.GRAPHIC -> DefaultSettings.graphic
            SettingsCategory.CONTROL -> DefaultSettings.control
            SettingsCategory.INTERFACE -> DefaultSettings.interfaces
        }.mapKeys { it.key.value }
    }

    /**
     * Short text dump of the graphics settings values for a support report.
     * [readGraphicSettings] falls back to [DefaultSettings.graphic] itself when
     * the file is missing.
     */
    @JvmStatic
    fun dumpGraphicsForSupport(context: Context): String {
        val dir = File(context.getExternalFilesDir(null) ?: context.filesDir, "SAMP/player_settings")
        val file = File(dir, GRAPHIC_SETTINGS)
        val graphics = readGraphicSettings(file)

        val out = StringBuilder()
        // Reported separately because readGraphicSettings returns defaults for a missing file, so
        // the values alone do not show whether a file was read.
        out.appendLine("graphics.file_exists=${file.exists()}")
        out.appendLine("graphics.brightness=${graphicValue(graphics, SettingParamId.BRIGHTNESS) ?: "n/a"}")
        out.appendLine("graphics.effects=${labelFor(graphicValue(graphics, SettingParamId.SPECIAL_EFFECTS_QUALITY), 1 to "Низкие", 2 to "Средние", 3 to "Высокие")}")
        out.appendLine("graphics.car_reflection=${labelFor(graphicValue(graphics, SettingParamId.CAR_REFLECTION), 0 to "Выкл", 1 to "Низкие", 2 to "Средние", 3 to "Высокие")}")
        out.appendLine("graphics.shadows=${labelFor(graphicValue(graphics, SettingParamId.SHADOW_QUALITY), 0 to "Выкл", 1 to "Средние", 2 to "Высокие")}")
        out.appendLine("graphics.water=${labelFor(graphicValue(graphics, SettingParamId.WATER_QUALITY), 1 to "Низкое", 2 to "Стандартное", 3 to "Среднее", 4 to "Высокое")}")
        out.appendLine("graphics.resolution=${graphicValue(graphics, SettingParamId.RESOLUTION) ?: "n/a"}")
        out.appendLine("graphics.draw_distance=${graphicValue(graphics, SettingParamId.DRAWING_RANGE) ?: "n/a"}")
        out.appendLine("graphics.fps_limit=${graphicValue(graphics, SettingParamId.FPS_LIMIT) ?: "n/a"}")
        out.appendLine("graphics.show_fps=${labelFor(graphicValue(graphics, SettingParamId.SHOW_FPS), 0 to "Выкл", 1 to "Вкл")}")
        out.appendLine("graphics.volume=${graphicValue(graphics, SettingParamId.VOLUME) ?: "n/a"}")
        return out.toString().trimEnd()
    }

    private fun graphicValue(graphics: Map<Int, Int>, paramId: SettingParamId): Int? = graphics[paramId.value]

    /**
     * Formats a value with its label when one matches. For example, 2 with options 1, 2 and 3
     * gives "Средние (2)", 7 gives plain "7", and null gives "n/a".
     */
    private fun labelFor(value: Int?, vararg options: Pair<Int, String>): String {
        if (value == null) return "n/a"
        val label = options.firstOrNull { it.first == value }?.second
        return label?.let { "$it ($value)" } ?: value.toString()
    }
    
    /**
     * Reads both layouts, from cache or disk, and sends every button to native code through
     * updateGameButton. WIDGET_ENTER_CAR is sent twice, first with the on-foot entry and then with
     * the in-vehicle one, so the in-vehicle position is what native code ends up with.
     */
    @JvmStatic
    fun loadButtonPositions() {
        val onFootButtons = loadOnFootButtonPositions()
        val onVehicleButtons = loadOnVehicleButtonPositions()
        
        applyButtonPosition(onFootButtons.sprint, Widget.WIDGET_BUTTON_SPRINT)
        applyButtonPosition(onFootButtons.fist, Widget.WIDGET_ATTACK)
        applyButtonPosition(onFootButtons.enterCar, Widget.WIDGET_ENTER_CAR)
        applyButtonPosition(onFootButtons.voice, Widget.WIDGET_PHONE)
        applyButtonPosition(onFootButtons.enterAim, Widget.WIDGET_ENTER_TARGETING)
        applyButtonPosition(onFootButtons.exitAim, Widget.WIDGET_EXIT_TARGETING)
        applyButtonPosition(onFootButtons.fireGun, Widget.WIDGET_VC_SHOOT)
        
        applyButtonPosition(onVehicleButtons.brake, Widget.WIDGET_BRAKE)
        applyButtonPosition(onVehicleButtons.acceleration, Widget.WIDGET_ACCELERATE)
        applyButtonPosition(onVehicleButtons.enterCar, Widget.WIDGET_ENTER_CAR)
        applyButtonPosition(onVehicleButtons.horn, Widget.WIDGET_HORN)
        applyButtonPosition(onVehicleButtons.handBrake, Widget.WIDGET_HANDBRAKE)
        applyButtonPosition(onVehicleButtons.leftArrow, Widget.WIDGET_VEHICLE_STEER_LEFT)
        applyButtonPosition(onVehicleButtons.rightArrow, Widget.WIDGET_VEHICLE_STEER_RIGHT)
        applyButtonPosition(onVehicleButtons.nitro, Widget.WIDGET_NITRO)
    }
    
    /**
     * Forwards the widget's numeric id with the stored position and size unchanged.
     */
    private fun applyButtonPosition(buttonInfo: ButtonInfo, widget: Widget) {
        updateGameButton(widget.value, buttonInfo.posX, buttonInfo.posY, buttonInfo.width, buttonInfo.height)
    }
    
    /**
     * Validation only runs on the first load; cached results return early. Because onSuccess
     * stores the same object that validation then mutates, any size fixes also end up in the
     * cache.
     */
    fun loadOnFootButtonPositions(): OnFootControlButton {
        cachedOnFootButtons?.let { return it }
        
        val defaultValues = DefaultSettings.getDefaultOnFootButtons()
        
        val result = loadButtonPositionsFromFile(
            fileName = ON_FOOT_BUTTON_SETTINGS,
            defaultValues = defaultValues,
            onSuccess = { loadedData: OnFootControlButton ->
                cachedOnFootButtons = loadedData
            }
        )
        
        validateAndFixOnFootButtonSizes(result)
        
        return result
    }
    
    /**
     * Mirrors loadOnFootButtonPositions for the in-vehicle group and its own file.
     */
    fun loadOnVehicleButtonPositions(): OnVehicleControlButton {
        cachedOnVehicleButtons?.let { return it }
        
        val defaultValues = DefaultSettings.getDefaultOnVehicleButtons()
        
        val result = loadButtonPositionsFromFile(
            fileName = ON_VEHICLE_BUTTON_SETTINGS,
            defaultValues = defaultValues,
            onSuccess = { loadedData: OnVehicleControlButton ->
                cachedOnVehicleButtons = loadedData
            }
        )
        
        validateAndFixOnVehicleButtonSizes(result)
        
        return result
    }
    
    /**
     * Inline, so onSuccess can assign the private cache fields. The runtime class of defaultValues
     * tells Gson which type to build, so defaultValues must not be null. Every path calls
     * onSuccess, including the fallbacks, so the cache is set even when the defaults are used.
     */
    @Suppress("UNCHECKED_CAST")
    private inline fun <T> loadButtonPositionsFromFile(
        fileName: String,
        defaultValues: T,
        onSuccess: (T) -> Unit
    ): T {
        val file = getButtonSettingsFilePath(fileName)
        
        if (!file.exists()) {
            file.parentFile?.mkdirs()
            try {
                saveButtonPositionsToFile(file, defaultValues)
            } catch (e: IOException) {
                e.printStackTrace()
            }
            onSuccess(defaultValues)
            return defaultValues
        }
        
        return try {
            val json = file.readText()
            // An empty file parses to null; it gets defaultValues, as a parse failure does.
            val loadedData = (gson.fromJson(json, defaultValues!!::class.java) ?: defaultValues) as T
            onSuccess(loadedData)
            loadedData
        } catch (e: Exception) {
            e.printStackTrace()
            onSuccess(defaultValues)
            defaultValues
        }
    }
    
    /**
     * Any button narrower than 1 (for example 0 or negative) gets a square default size: 28 for
     * sprint and 24 for the rest. Height is only checked through width. The file is rewritten only
     * when something changed.
     */
    private fun validateAndFixOnFootButtonSizes(buttons: OnFootControlButton) {
        val file = getButtonSettingsFilePath(ON_FOOT_BUTTON_SETTINGS)
        var needsSaving = false
        
        // Проверяем и исправляем размеры
        if (buttons.sprint.width < 1f) {
            buttons.sprint.width = 28f
            buttons.sprint.height = 28f
            needsSaving = true
        }
        
        listOf(buttons.fist, buttons.enterCar, buttons.voice,
            buttons.enterAim, buttons.exitAim, buttons.fireGun).forEach { button ->
            if (button.width < 1f) {
                button.width = 24f
                button.height = 24f
                needsSaving = true
            }
        }
        
        // Сохраняем только если были исправления
        if (needsSaving) {
            saveButtonPositionsToFile(file, buttons)
        }
    }
    
    /**
     * In-vehicle counterpart of validateAndFixOnFootButtonSizes; nitro falls back to 16 and the
     * other buttons to 24.
     */
    private fun validateAndFixOnVehicleButtonSizes(buttons: OnVehicleControlButton) {
        val file = getButtonSettingsFilePath(ON_VEHICLE_BUTTON_SETTINGS)
        var needsSaving = false
        
        // Проверяем и исправляем размеры
        if (buttons.nitro.width < 1f) {
            buttons.nitro.width = 16f
            buttons.nitro.height = 16f
            needsSaving = true
        }
        
        listOf(buttons.brake, buttons.acceleration, buttons.enterCar,
            buttons.horn, buttons.handBrake, buttons.leftArrow, buttons.rightArrow).forEach { button ->
            if (button.width < 1f) {
                button.width = 24f
                button.height = 24f
                needsSaving = true
            }
        }
        
        // Сохраняем только если были исправления
        if (needsSaving) {
            saveButtonPositionsToFile(file, buttons)
        }
    }
    
    private fun getButtonSettingsFilePath(fileName: String): File {
        return File(getPlayerSettingsDir(), fileName)
    }
    
    /**
     * Recomputed on every call from Samp.activity. Android's getExternalFilesDir returns null when
     * shared storage is unavailable, and internal storage is used then.
     */
    private fun getPlayerSettingsDir(): File {
        val externalFilesDir = Samp.activity.getExternalFilesDir(null)
            ?: Samp.activity.filesDir
        return File(externalFilesDir, "SAMP/player_settings")
    }
    
    /**
     * Serializes the whole group object. IOExceptions are printed and swallowed, so callers cannot
     * tell whether the write succeeded.
     */
    private fun <T> saveButtonPositionsToFile(
        file: File,
        value: T
    ) {
        file.parentFile?.mkdirs()
        
        try {
            val json = gson.toJson(value)
            file.writeText(json)
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }
    
    /**
     * Записывает позицию и размер в [ButtonInfo]
     */
    private fun updateButtonInfo(buttonInfo: ButtonInfo, x: Float, y: Float, width: Float, height: Float) {
        buttonInfo.posX = x
        buttonInfo.posY = y
        buttonInfo.width = width
        buttonInfo.height = height
    }
    
    /**
     * Получить позицию кнопки по ID виджета
     */
    @JvmStatic
    fun getButtonPosition(widgetId: Int): FloatArray? {
        // The cache fields are checked first so that the file is read only when a group has never
        // been loaded.
        val onFoot = cachedOnFootButtons ?: loadOnFootButtonPositions()
        val onVehicle = cachedOnVehicleButtons ?: loadOnVehicleButtonPositions()
        
        // WIDGET_ENTER_CAR resolves to the on-foot entry here. Unknown widget ids return null
        // instead of an array.
        val buttonInfo = when (widgetId) {
            Widget.WIDGET_BUTTON_SPRINT.value -> onFoot.sprint
            Widget.WIDGET_ATTACK.value -> onFoot.fist
            Widget.WIDGET_ENTER_CAR.value -> onFoot.enterCar
            Widget.WIDGET_PHONE.value -> onFoot.voice
            Widget.WIDGET_ENTER_TARGETING.value -> onFoot.enterAim
            Widget.WIDGET_EXIT_TARGETING.value -> onFoot.exitAim
            Widget.WIDGET_VC_SHOOT.value -> onFoot.fireGun
            Widget.WIDGET_BRAKE.value -> onVehicle.brake
            Widget.WIDGET_ACCELERATE.value -> onVehicle.acceleration
            Widget.WIDGET_HORN.value -> onVehicle.horn
            Widget.WIDGET_HANDBRAKE.value -> onVehicle.handBrake
            Widget.WIDGET_VEHICLE_STEER_LEFT.value -> onVehicle.leftArrow
            Widget.WIDGET_VEHICLE_STEER_RIGHT.value -> onVehicle.rightArrow
            Widget.WIDGET_NITRO.value -> onVehicle.nitro
            else -> return null
        }
        
        // Layout is x, y, width, height.
        return floatArrayOf(buttonInfo.posX, buttonInfo.posY, buttonInfo.width, buttonInfo.height)
    }
    
    /**
     * Square base size per widget, used only for clamping: sprint 28, horn and nitro 16,
     * everything else 24.
     */
    private fun defaultSizeFor(widgetId: Int): Float = when (widgetId) {
        Widget.WIDGET_BUTTON_SPRINT.value -> 28f
        Widget.WIDGET_HORN.value, Widget.WIDGET_NITRO.value -> 16f
        else -> 24f
    }

    /**
     * Allows half to twice the base size. For example, sprint accepts 14 to 56, so a requested 100
     * becomes 56; horn accepts 8 to 32.
     */
    private fun clampButtonSize(widgetId: Int, requested: Float): Float {
        val default = defaultSizeFor(widgetId)
        return requested.coerceIn(default * 0.5f, default * 2f)
    }

    /**
     * Обновить позицию и размер кнопки
     */
    @JvmStatic
    fun updateButtonPosition(widgetId: Int, x: Float, y: Float, width: Float, height: Float): Boolean {
        // Only width is clamped and used. The height argument is ignored and buttons are always
        // stored square.
        val size = clampButtonSize(widgetId, width)

        val onFoot = cachedOnFootButtons ?: loadOnFootButtonPositions()
        val onVehicle = cachedOnVehicleButtons ?: loadOnVehicleButtonPositions()
        
        val updateResult = when (widgetId) {
            Widget.WIDGET_BUTTON_SPRINT.value -> { updateButtonInfo(onFoot.sprint, x, y, size, size); true }
            Widget.WIDGET_ATTACK.value -> { updateButtonInfo(onFoot.fist, x, y, size, size); true }
            // Enter-car exists in both groups, so both copies are moved to keep the two layouts
            // identical for this widget.
            Widget.WIDGET_ENTER_CAR.value -> {
                updateButtonInfo(onFoot.enterCar, x, y, size, size)
                updateButtonInfo(onVehicle.enterCar, x, y, size, size)
                true
            }
            Widget.WIDGET_PHONE.value -> { updateButtonInfo(onFoot.voice, x, y, size, size); true }
            Widget.WIDGET_ENTER_TARGETING.value -> { updateButtonInfo(onFoot.enterAim, x, y, size, size); true }
            Widget.WIDGET_EXIT_TARGETING.value -> { updateButtonInfo(onFoot.exitAim, x, y, size, size); true }
            Widget.WIDGET_VC_SHOOT.value -> { updateButtonInfo(onFoot.fireGun, x, y, size, size); true }
            Widget.WIDGET_BRAKE.value -> { updateButtonInfo(onVehicle.brake, x, y, size, size); true }
            Widget.WIDGET_ACCELERATE.value -> { updateButtonInfo(onVehicle.acceleration, x, y, size, size); true }
            Widget.WIDGET_HORN.value -> { updateButtonInfo(onVehicle.horn, x, y, size, size); true }
            Widget.WIDGET_HANDBRAKE.value -> { updateButtonInfo(onVehicle.handBrake, x, y, size, size); true }
            Widget.WIDGET_VEHICLE_STEER_LEFT.value -> { updateButtonInfo(onVehicle.leftArrow, x, y, size, size); true }
            Widget.WIDGET_VEHICLE_STEER_RIGHT.value -> { updateButtonInfo(onVehicle.rightArrow, x, y, size, size); true }
            Widget.WIDGET_NITRO.value -> { updateButtonInfo(onVehicle.nitro, x, y, size, size); true }
            else -> false
        }
        
        if (!updateResult) return false
        
        // Reassigning the cache matters only when a group was just loaded; otherwise these are the
        // same objects already cached.
        cachedOnFootButtons = onFoot
        cachedOnVehicleButtons = onVehicle
        
        val onFootFile = getButtonSettingsFilePath(ON_FOOT_BUTTON_SETTINGS)
        val onVehicleFile = getButtonSettingsFilePath(ON_VEHICLE_BUTTON_SETTINGS)
        // Both group files are rewritten whichever group changed, because the objects were edited
        // in place and the enter-car case touches both.
        saveButtonPositionsToFile(onFootFile, onFoot)
        saveButtonPositionsToFile(onVehicleFile, onVehicle)
        
        // Native code receives the clamped size for both dimensions, matching what was stored.
        updateGameButton(widgetId, x, y, size, size)
        return true
    }
    
    external fun updateGameButton(id: Int, x: Float, y: Float, width: Float, height: Float)
    
    /**
     * Defaults go straight into the cache and the file without the size validation. Group names
     * other than "onFoot" and "inVehicle" change nothing, but positions are still re-applied and a
     * CEF refresh is still sent.
     */
    @JvmStatic
    fun resetButtonPositions(group: String) {
        when (group) {
            "onFoot" -> {
                val defaultOnFoot = DefaultSettings.getDefaultOnFootButtons()
                cachedOnFootButtons = defaultOnFoot
                val file = getButtonSettingsFilePath(ON_FOOT_BUTTON_SETTINGS)
                saveButtonPositionsToFile(file, defaultOnFoot)
            }
            "inVehicle" -> {
                val defaultOnVehicle = DefaultSettings.getDefaultOnVehicleButtons()
                cachedOnVehicleButtons = defaultOnVehicle
                val file = getButtonSettingsFilePath(ON_VEHICLE_BUTTON_SETTINGS)
                saveButtonPositionsToFile(file, defaultOnVehicle)
            }
        }
        // loadButtonPositions reads the cache just set above, so native code receives the defaults
        // without another file read.
        loadButtonPositions()
        requestCefSettingsUpdate()
    }
}
