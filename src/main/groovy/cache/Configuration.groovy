package cache

import groovy.util.logging.Log

import java.math.RoundingMode

/**
 * The engine's settings: a properties file that the start arguments name under "config", with the
 * caller's other entries over it. initialize also loads the promotions file that the settings name,
 * relative to the settings file unless absolute.
 */
@Log
class Configuration {
    static boolean loadedOk = false
    private static Properties settings = new Properties()

    static boolean initialize(Map args) {
        try {
            File config = new File((String) args.config)
            Properties read = new Properties()
            config.withInputStream { read.load(it) }
            args.each { key, value -> read.setProperty(key.toString(), value.toString()) }
            File promotions = new File(read.getProperty("promotions"))
            CacheDataManager.load(promotions.absolute ? promotions : new File(config.absoluteFile.parentFile, promotions.path))
            settings = read
            if (getOfflineFolder()) new File(getOfflineFolder()).mkdirs()
            loadedOk = true
            return true
        } catch (Exception ex) {
            log.severe("Configuration: settings or promotions could not be read: ${ex}")
            return false
        }
    }

    /** The folder where offline transactions are written. */
    static String getOfflineFolder() {
        return settings.getProperty("offlineFolder")
    }

    /** Whether a finish appends the local evaluation to the console's answer. */
    static boolean isCompatibilityMode() {
        return Boolean.parseBoolean(settings.getProperty("compatibilityMode"))
    }

    /** Ticket coupons whose id starts with this are dropped before the auto validation. */
    static String getIgnoreCouponPrefix() {
        return settings.getProperty("ignoreCouponPrefix")
    }

    /** Ticket coupons whose id starts with this are swapped for the customer's coupons in the auto operation. */
    static String getInsertCouponPrefix() {
        return settings.getProperty("insertCouponPrefix")
    }

    /** The console's base address, or empty when the engine works without a console. */
    static String getConsoleUrl() {
        return settings.getProperty("consoleUrl", "")
    }

    /** Two decimals, half up. */
    static double roundDecimal(double value) {
        return BigDecimal.valueOf(value).setScale(2, RoundingMode.HALF_UP).doubleValue()
    }

    /** The value as text with two decimals. */
    static String format(double value) {
        return BigDecimal.valueOf(value).setScale(2, RoundingMode.HALF_UP).toPlainString()
    }
}
