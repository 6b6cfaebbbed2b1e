package serialization

/** Marks the field that holds an archive item's premium status. */
@Target(AnnotationTarget.FIELD, AnnotationTarget.VALUE_PARAMETER)
annotation class PremiumStatusAnnotation
