/*
 * Runs ConfigureActivity with its largeSupport field set to 2 at construction.
 */
package iec.widgets.memowidget;

public class ConfigureActivity_4x2 extends ConfigureActivity {
	public ConfigureActivity_4x2() {

		super();
		largeSupport = 2;
	}
}
