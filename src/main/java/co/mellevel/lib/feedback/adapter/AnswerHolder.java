/*
 * Declares an empty package-private class with no fields or methods.
 */
package co.mellevel.lib.feedback.adapter;

class AnswerHolder {
}
