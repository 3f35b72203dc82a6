/*
 * Keeps one process-wide log level, EMPTY until setLevel changes it.
 */
package energy.octopus.octopusenergy.core.logging

enum class LogLevel { DEFAULT, EMPTY }

object Logger {
    var level = LogLevel.EMPTY
        private set

    fun setLevel(level: LogLevel) { this.level = level }
}
