/*
 * Runs the example web app in an embedded Jetty server and drives its user endpoints over HTTP,
 * checking listing, paging, filtering, lookup, create, modify and delete against the JSON they
 * return. Before every test the user table is truncated and refilled with four fixed rows, so ids
 * 1 to 4 and every expected order are predictable. The helpers build on each other: request sends,
 * call parses the body, and names and all pull out the name column. Some tests skip HTTP and call
 * the API classes directly, reading rows back with tableNames or counting database connections.
 */
package com.yy.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.yy.database.Database;
import com.yy.example.User;
import com.yy.example.UserApi;
import com.yy.statuscode.StatuscodeTypeMap;
import com.yy.util.MapValue;
import com.yy.web.request.annotation.ApiClass;
import com.yy.web.request.annotation.ApiRESTful;
import com.yy.web.response.RESTfulApiResponsor;
import com.yy.web.response.TransactionReturnStruct;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The example web app (example/webapp/WEB-INF/web.xml) in Jetty, on MariaDB from bin/test-servers.sh. */
public class RESTfulApiTest {
	/**
	 * Shared by all tests; started once before them and stopped once after them.
	 */
	private static Server jetty;
	private static int port;

	@BeforeClass
	public static void startJetty() throws Exception {
		// Port 0 lets the system pick a free port, so the real port is read back only after start.
		jetty = new Server(0);
		WebAppContext context = new WebAppContext("example/webapp", "/");
		// Parent-first loading makes the web app resolve classes from the test classpath first.
		context.setParentLoaderPriority(true);
		jetty.setHandler(context);
		jetty.start();
		port = ((ServerConnector) jetty.getConnectors()[0]).getLocalPort();
	}

	@AfterClass
	public static void stopJetty() throws Exception {
		jetty.stop();
	}

	@Before
	public void resetTable() throws Exception {
		Statement stmt = new Database("db").useSource("yy").getUpdatableStatement();
		// The insert is prepared on the same connection as the truncate, so both steps use one
		// connection.
		try (PreparedStatement ps = stmt.getConnection().prepareStatement("INSERT INTO `user` (`name`, `age`) VALUES (?, ?)")) {
			// Truncating also resets the auto-increment counter, which is why the seeded rows
			// always get ids 1 to 4 and the next insert gets 5.
			stmt.execute("TRUNCATE TABLE `user`");
			String[] names = {"alice", "bob", "carol", "dave"};
			int[] ages = {30, 25, 41, 35};
			for (int i = 0; i < names.length; i++) {
				ps.setString(1, names[i]);
				ps.setInt(2, ages[i]);
				ps.executeUpdate();
			}
		} finally {
			Database.close(stmt);
		}
	}

	/**
	 * Returns the connection without reading it, so callers can check the status code even where
	 * reading the body would throw.
	 */
	private static HttpURLConnection request(String method, String path, String form) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + port + path).openConnection();
		connection.setRequestMethod(method);
		// A null form sends no body; an empty string still opens the output stream and sends a
		// zero-length form.
		if (form != null) {
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream out = connection.getOutputStream()) {
				out.write(form.getBytes(StandardCharsets.UTF_8));
			}
		}
		return connection;
	}

	private static JSONObject call(String method, String path, String form) throws Exception {
		HttpURLConnection connection = request(method, path, form);
		// HttpURLConnection throws here for 4xx and 5xx statuses, so call suits only requests
		// expected to succeed.
		try (InputStream in = connection.getInputStream()) {
			return JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	private static List<String> names(JSONArray rows) {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < rows.size(); i++) {
			names.add(rows.getJSONObject(i).getString("name"));
		}
		return names;
	}

	private static List<String> all(String query) throws Exception {
		return names(call("GET", "/user/all?" + query, null).getJSONArray("result"));
	}

	private static List<String> tableNames() {
		List<String> names = new ArrayList<>();
		// Reads the table in-process, bypassing HTTP; the assertions rely on it returning rows in
		// id order.
		new UserApi(null, null).all(new MapValue()).getResult().forEach(user -> names.add(user.getName()));
		return names;
	}

	@Test
	public void listPagesTheSortedRows() throws Exception {
		JSONObject whole = call("GET", "/user", null).getJSONObject("result");
		assertEquals(4, whole.getJSONObject("count").getIntValue("recordCount"));
		assertEquals(10, whole.getJSONObject("count").getIntValue("pageSize"));
		assertEquals(List.of("alice", "bob", "carol", "dave"), names(whole.getJSONArray("list")));

		// Sorted by age descending the rows are carol 41, dave 35, alice 30 and bob 25; page 2 of
		// size 2 holds alice and bob, and 4 rows over size 2 give 2 pages.
		JSONObject page = call("GET", "/user/list?page=2&pageSize=2&sort=age+desc", null);
		assertEquals(1, page.getIntValue("code"));
		JSONObject count = page.getJSONObject("result").getJSONObject("count");
		assertEquals(2, count.getIntValue("page"));
		assertEquals(2, count.getIntValue("pageCount"));
		assertEquals(List.of("alice", "bob"), names(page.getJSONObject("result").getJSONArray("list")));
	}

	@Test
	public void allFiltersByEachOperatorAndIgnoresUnknownParams() throws Exception {
		// The unknown parameter has no column and is expected to be dropped rather than fail the
		// query.
		assertEquals(List.of("bob"), all("name=bob&unknown=1"));
		// The operator values are URL-encoded; alice, carol and dave pass this filter on name, and
		// sort=id desc puts them in reverse id order.
		assertEquals(List.of("dave", "carol", "alice"), all("name=%24%24La&sort=id+desc"));
		// Of ages 30, 25, 41 and 35, this range is expected to keep 30 and 35 and leave out 41.
		assertEquals(List.of("alice", "dave"), all("age=%24%24B%5B30,41)"));
		assertEquals(List.of("bob", "carol"), all("age=%24%24I(25,41)"));
		// The complement of the previous filter: ages 30 and 35 remain, ordered here by age
		// descending.
		assertEquals(List.of("dave", "alice"), all("age=%24%24N(25,41)&sort=age+desc"));
	}

	@Test
	public void itemByUriOrParamAndQueryAnswersAsList() throws Exception {
		assertEquals("carol", call("GET", "/user/3", null).getJSONObject("result").getString("name"));
		assertEquals("bob", call("GET", "/user/item?id=2", null).getJSONObject("result").getString("name"));
		// With one row per page the 4 seeded rows make 4 pages, and page 1 is alice.
		JSONObject query = call("GET", "/user/query?pageSize=1", null).getJSONObject("result");
		assertEquals(4, query.getJSONObject("count").getIntValue("pageCount"));
		assertEquals(List.of("alice"), names(query.getJSONArray("list")));
	}

	@Test
	public void createModifyDeleteAndTheirFailures() throws Exception {
		// Ids 1 to 4 are taken by the seeded rows, so the new row is expected as id 5.
		JSONObject created = call("POST", "/user", "name=erin&age=22&unknown=x");
		assertEquals(1, created.getIntValue("code"));
		assertEquals(5, created.getJSONObject("result").getIntValue("id"));
		assertEquals("没有指定要插入的字段", call("POST", "/user", "unknown=x").getString("description"));

		// The id in the form body does not move the update: the record from the path keeps age 22,
		// and alice is later shown unchanged.
		JSONObject modified = call("PUT", "/user/5", "name=%E4%BC%8A%E6%9E%97&id=1");
		assertEquals(1, modified.getIntValue("code"));
		assertEquals("伊林", modified.getJSONObject("result").getString("name"));
		assertEquals(22, modified.getJSONObject("result").getIntValue("age"));
		assertEquals("没有记录被更新", call("PUT", "/user/99", "name=x").getString("description"));

		assertEquals(1, call("DELETE", "/user/5", null).getIntValue("code"));
		// Deleting the same id twice is expected to return a description rather than an error
		// status.
		assertEquals("没有记录被删除", call("DELETE", "/user/5", null).getString("description"));
		assertEquals(List.of("alice", "bob", "carol", "dave"), tableNames());
	}

	@Test
	public void namedSqlBindsTheRequestValues() throws Exception {
		JSONObject result = call("GET", "/userByAge/all?age=35", null);
		// The named SQL binds age=35 and is expected to return carol (41) and dave (35).
		assertEquals(List.of("carol", "dave"), names(result.getJSONArray("result")));
	}

	@Test
	public void disallowedMethodAndUnknownPath() throws Exception {
		// The list path is expected to refuse POST with 405; request is used because call would
		// throw on this status.
		assertEquals(405, request("POST", "/user/list", "").getResponseCode());
		assertEquals(404, request("GET", "/nothing", null).getResponseCode());
	}

	/** Names no type arguments, so its structs come from the annotation. */
	@SuppressWarnings("rawtypes")
	@ApiClass(path = "/user", RESTful = @ApiRESTful(dbSource = "yy", table = "user", key = "id", dataStruct = User.class))
	public static class RawUserApi extends RESTfulApiResponsor {
		public RawUserApi() {
			super(null, null);
		}
	}

	/**
	 * Points at a table the database lacks, so every write it attempts fails.
	 */
	@ApiClass(path = "/gone", RESTful = @ApiRESTful(dbSource = "yy", table = "gone", key = "id", dataStruct = User.class))
	public static class GoneTableApi extends RESTfulApiResponsor<User, User> {
		public GoneTableApi() {
			super(null, null);
		}
	}

	private static int openConnections() throws Exception {
		Statement stmt = new Database("db").useSource("yy").getUpdatableStatement();
		try (ResultSet result = stmt.executeQuery("SHOW STATUS LIKE 'Threads_connected'")) {
			result.next();
			// The status counts every connected client, including the one running this query, so
			// one is subtracted.
			return result.getInt(2) - 1;
		} finally {
			Database.close(stmt);
		}
	}

	@Test
	public void classWithoutTypeArgumentsTakesTheAnnotationsStruct() {
		List<?> users = (List<?>) new RawUserApi().all(new MapValue()).getResult();
		assertEquals("carol", ((User) users.get(2)).getName());
	}

	@Test
	public void failedCreateAndModifyLeaveNoConnectionOpen() throws Exception {
		int before = openConnections();
		MapValue params = new MapValue();
		params.put("id", "1");
		params.put("name", "x");
		// Code 0 marks the failed write; the connection count afterwards shows each failure
		// released its connection.
		assertEquals(0, new GoneTableApi().create(params).getCode());
		assertEquals(0, new GoneTableApi().modify(params).getCode());
		assertEquals(before, openConnections());
	}

	@Test
	public void transactionsStandAfterCommitAndAreGoneAfterRollback() throws Exception {
		UserApi api = new UserApi(null, null);
		MapValue erin = new MapValue();
		erin.put("name", "erin");
		TransactionReturnStruct<StatuscodeTypeMap<User>> create = api.transactionCreate(null, erin);
		assertEquals(1, create.getResult().getCode());
		// After rollback the table still has four rows, and after the commit that follows, erin is
		// the fifth row.
		create.getTran().rollback();
		assertEquals(4, tableNames().size());
		api.transactionCreate(null, erin).getTran().commit();
		assertEquals("erin", tableNames().get(4));

		MapValue rename = new MapValue();
		rename.put("id", "1");
		rename.put("name", "alicia");
		api.transactionModify(null, rename).getTran().rollback();
		assertEquals("alice", tableNames().get(0));
		api.transactionModify(null, rename).getTran().commit();
		assertEquals("alicia", tableNames().get(0));

		TransactionReturnStruct<StatuscodeTypeMap<Integer>> delete = api.transactionDelete("2");
		assertEquals(1, delete.getResult().getCode());
		delete.getTran().rollback();
		assertEquals("bob", tableNames().get(1));
		api.transactionDelete("2").getTran().commit();
		assertEquals(List.of("alicia", "carol", "dave", "erin"), tableNames());
		// After the committed delete, fetching id 2 over HTTP is expected to give a null result.
		assertNull(call("GET", "/user/2", null).get("result"));
	}
}
