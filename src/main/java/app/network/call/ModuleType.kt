package app.network.call

/** The SDK's server modules, each with its own domain. */
enum class ModuleType { COMMON, MSHOP, PUSH, GOP_LOGGING, OAUTH }
