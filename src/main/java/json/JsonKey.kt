package json

/** The key a field is reported under. */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FIELD)
annotation class JsonKey(val value: String)
