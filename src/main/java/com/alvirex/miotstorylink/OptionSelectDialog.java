package com.alvirex.miotstorylink;

/**
 * Held only as a field type by the plug screens; nothing creates one or calls into it.
 */
public class OptionSelectDialog {
}
