/*
 * Runs ConfigureActivity with its largeSupport field set to 4 at construction.
 */
package iec.widgets.memowidget;

public class ConfigureActivity_4x4 extends ConfigureActivity {
	public ConfigureActivity_4x4() {

		super();
		largeSupport = 4;
	}
}
