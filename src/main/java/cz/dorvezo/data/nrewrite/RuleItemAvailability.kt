package cz.dorvezo.data.nrewrite

/**
 * Where a rule item applies: the number prefix it matches.
 */
interface RuleItemAvailability {
    /**
     * Read-only here; each implementation decides how the prefix is stored.
     */
    val prefix: String
}
