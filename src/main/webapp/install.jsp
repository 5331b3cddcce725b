<%@ page import="com.selranix.install.Installer" %><%
	Installer installer = new Installer();
	installer.initialize(request);
	String op = request.getParameter("op");
	String result = "";
	if ("test".equals(op)) result = installer.testConnection();
	else if ("install".equals(op)) result = installer.installTables();
	else if ("drop".equals(op)) result = installer.dropTables();
%><html>
<head><title>SelraNix install</title></head>
<body>
<h2>SelraNix install</h2>
<form method="post" action="install.jsp">
<button type="submit" name="op" value="test">Test the connection</button>
<button type="submit" name="op" value="install">Install the tables</button>
<button type="submit" name="op" value="drop">Drop the tables</button>
</form>
<p><%= result %></p>
<p><a href="Servlet">Log in</a></p>
</body>
</html>
