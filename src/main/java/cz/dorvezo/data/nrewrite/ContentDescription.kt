package cz.dorvezo.data.nrewrite

/**
 * What a rule item holds: its user-editable [RuleItem.Param], if it has one.
 */
interface ContentDescription {
    /**
     * Null when the item has nothing for the user to edit.
     */
    var param: RuleItem.Param?
}
