package io.fenteno.views.template.models

/**
 * The style of a component whose styles hold no entry for its state: every value unset.
 */
class DefaultStyle : Style()
