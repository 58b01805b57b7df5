/*
 * Describes one table: database and table names, a main column, and the count and names of the
 * other columns by index.
 */
package iec.utils.sql;

/** What a MyIECSQLDatabase subclass tells about its table. */
public interface MyIECSQLDataSource {

	String getDatabaseName();

	String getTableName();

	String getMainProperty();

	int getSubPropertyCount();

	String getSubPropertyAt(int index);
}
