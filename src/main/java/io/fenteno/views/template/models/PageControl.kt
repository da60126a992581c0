package io.fenteno.views.template.models

/**
 * A carousel's page dots; their colours are its style's selected_color and unselected_color.
 */
class PageControl : Styled()
