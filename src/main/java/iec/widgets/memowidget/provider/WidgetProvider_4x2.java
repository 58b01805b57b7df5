/*
 * Inherits all update, click and delete handling from MyWidgetProvider_Parent unchanged.
 */
package iec.widgets.memowidget.provider;

public class WidgetProvider_4x2 extends MyWidgetProvider_Parent {

}
