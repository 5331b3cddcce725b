/*
 * Holds one JDBC connection, one plain Statement and the current ResultSet for each instance. The
 * connection opens lazily on the first query or update. Callers run query, step with nextRecord,
 * and read columns with f or getInt, which return "" or 0 for SQL NULL or when no result is open.
 * Each query or update closes the previous result set, so reading must finish before the next
 * call.
 */
package com.selranix;

import com.selranix.config.CommonConfig;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.sql.DataSource;

public class Database
{

	/**
	 * Static, so getId's read-increment-write on counters is serialized across all instances in
	 * this JVM.
	 */
	static Object syncId = new Object();

	Connection connection = null;
	Statement statement = null;
	ResultSet resultset = null;

	/**
	 * A null sql or a failed connect does nothing, apart from closing the open result. A call with
	 * only SQL selects this overload rather than the varargs one.
	 */
	public void update(String sql) throws Exception
	{
		if (resultset != null)
			resultset.close();
		resultset = null;
		if (sql == null)
			return;
		if (connect() == null)
			return;
		statement.execute(sql);
	}
	/** Runs a statement with ? placeholders, given the values in their order */
	public void update(String sql, Object... values) throws Exception
	{
		if (resultset != null)
			resultset.close();
		resultset = null;
		if (connect() == null)
			return;
		// The statement is closed in finally even when executeUpdate throws.
		PreparedStatement ps = prepare(sql, values);
		try
		{
			ps.executeUpdate();
		} finally
		{
			ps.close();
		}
	}
	/**
	 * Returns false when no query has run, or after an update has cleared the result.
	 */
	public boolean nextRecord() throws SQLException
	{
		if (resultset != null)
			return resultset.next();
		else
			return false;
	}

	public String f(String fieldName) throws SQLException
	{
		if (resultset == null)
			return "";
		String r = resultset.getString(fieldName);
		if (resultset.wasNull())
			r = "";
		return r;
	}
	public int getInt(String fieldName) throws SQLException
	{
		if (resultset == null)
			return 0;
		int r = resultset.getInt(fieldName);
		if (resultset.wasNull())
			r = 0;
		return r;
	}
	/**
	 * Reads the counter row for name, adds one and writes it back. For example, 41 is stored and
	 * returned as 42. An unknown name is inserted with 1, and 1 is returned. The open result set
	 * is left cleared.
	 */
	public synchronized int getId(String name) throws Exception
	{
		synchronized (syncId)
		{
			int newValue = 0;

			query("select iValue from counters where id='" + name + "'");
			if (nextRecord())
			{
				newValue = getInt("iValue");
				newValue++;
				update(
					"update counters set iValue=" + newValue + " where id='" + name + "'");
			} else
			{
				newValue = 1;
				update(
					"insert into counters (id,iValue) values ( '"
						+ name
						+ "' , "
						+ newValue
						+ ")");
			}
			return newValue;
		}
	}

	public ResultSet query(String sql) throws Exception
	{
		// A null sql returns null and keeps the current result set open.
		if (sql == null)
			return null;
		if (connect() == null)
			return null;
		if (resultset != null)
		{
			resultset.close();
			resultset = null;
		}
		resultset = statement.executeQuery(sql);
		return resultset;
	}
	/** A query with ? placeholders, given the values in their order; read like any other query */
	public ResultSet query(String sql, Object... values) throws Exception
	{
		if (connect() == null)
			return null;
		if (resultset != null)
		{
			resultset.close();
			resultset = null;
		}
		PreparedStatement ps = prepare(sql, values);
		// the statement closes with its result set
		ps.closeOnCompletion();
		resultset = ps.executeQuery();
		return resultset;
	}
	private PreparedStatement prepare(String sql, Object[] values) throws SQLException
	{
		PreparedStatement ps = connection.prepareStatement(sql);
		// JDBC parameters are 1-based, so values[0] binds the first ?.
		for (int i = 0; i < values.length; i++)
			ps.setObject(i + 1, values[i]);
		return ps;
	}
	public Connection connect() throws Exception
	{
		if (connection == null)
		{
			// A non-empty DataSource name selects a JNDI lookup. Otherwise the driver class is
			// loaded and DriverManager connects with the configured URL and credentials.
			if (CommonConfig.getDataSource().length() > 0)
			{
				String dsName = CommonConfig.getDataSource();
				Context ctx = new InitialContext();
				if (ctx == null)
				{
					throw new Exception("No JNDI Context available");
				}
				DataSource ds = (DataSource) ctx.lookup(dsName);
				if (ds == null)
				{
					throw (new Exception("Datasource " + dsName + "not found"));
				}
				connection = ds.getConnection();
				// One Statement per connection is reused by every plain-SQL query and update.
				statement = connection.createStatement();
			} else
			{

				Class.forName(CommonConfig.getDatabaseDriver());
				connection =
					DriverManager.getConnection(
						CommonConfig.getDatabaseString(),
						CommonConfig.getDatabaseUser(),
						CommonConfig.getDatabasePsw());

				statement = connection.createStatement();
			}
		}
		// An existing connection is returned as is, so only the first call opens one.
		return connection;
	}
	public void disconnect()
	{
		// Closes the result, the statement and the connection, in that order. Failures are
		// printed, not thrown.
		try
		{
			if (connection != null)
			{
				if (resultset != null)
					resultset.close();
				resultset = null;
				if (statement != null)
					statement.close();
				statement = null;
				connection.close();
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
