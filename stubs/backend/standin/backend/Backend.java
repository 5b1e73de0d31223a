/*
 * Stand-in for the app's backend, which can't be had: the config download, the web service under
 * /api/ (sessions, clients, assistants, messages, push details), the campaigns and the shop list,
 * plus the pages and images those point at. Written from the app's callers alone; data files are
 * in stubs/data/.
 */
package standin.backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Keeps clients, sessions and messages in memory. Every JSON reply is HTTP 200 with the result in
 * "Status". Start it with start() (the port comes from the app's config_engine.json) and stop it
 * with stop(). All state is guarded by the instance lock.
 */
public class Backend
{
	// Where the app's settings and the data files are, relative to the project root
	private static final String kConfigEngineFile = "src/main/assets/config_engine.json";
	private static final String kDataDir = "stubs/data";

	// The secrets the app signs its web-service calls with (the config's own key is read from the settings)
	private static final String kPrivateSecretKey = "YOUR_PRIVATE_SECRET_KEY";
	private static final String kXAuthSecretKey = "YOUR_XAUTH_SECRET_KEY";

	// Data files hold this placeholder where the stand-in's own base URL goes
	private static final String kBasePlaceholder = "${base}";

	private static final String kJsonType = "application/json; charset=utf-8";
	private static final String kHtmlType = "text/html; charset=utf-8";
	private static final String kSessionUnknown = "Deze sessie is onbekend of verlopen. Meld je opnieuw aan.";

	private static final Gson gson = new GsonBuilder().disableHtmlEscaping().create();

	private final HttpServer mServer;
	private final String mBaseUrl;
	private final String mConfigSecretKey;
	private String mCampaignsJson;
	private final JsonArray mAssistants;
	private final JsonArray mWelcomeMessages;
	private String mConfigJson;
	private String mShopsJson;

	// Clients by lower-cased e-mail, sessions by id
	private final Map<String, Client> mClients = new HashMap<String, Client>();
	private final Map<String, Session> mSessions = new HashMap<String, Session>();
	private final Map<String, Integer> mRequestCounts = new HashMap<String, Integer>();
	private String mLastVerificationLink;
	private int mLastMessageID = 0;

	/**
	 * Reads the settings and data files and binds the configured address; start() starts serving.
	 */
	private Backend() throws IOException
	{
		JsonObject configEngine = JsonParser.parseString(Files.readString(Path.of(kConfigEngineFile))).getAsJsonObject();
		URI configUrl = URI.create(configEngine.get("configUrlProduction").getAsString());
		mBaseUrl = configUrl.getScheme() + "://" + configUrl.getHost() + ":" + configUrl.getPort();
		mConfigSecretKey = configEngine.get("authenticationKey").getAsString();

		mConfigJson = readData("config.json");
		mShopsJson = readData("shops.json");
		mCampaignsJson = readData("campaigns.json");
		mAssistants = JsonParser.parseString(fill(readData("assistants.json"))).getAsJsonArray();
		mWelcomeMessages = JsonParser.parseString(readData("messages.json")).getAsJsonArray();

		mServer = HttpServer.create(new InetSocketAddress(configUrl.getHost(), configUrl.getPort()), 0);
		mServer.createContext("/", this::handle);
	}

	/**
	 * Starts a stand-in on the address the app's settings name.
	 */
	public static Backend start() throws IOException
	{
		Backend backend = new Backend();
		backend.mServer.start();
		return backend;
	}

	public void stop()
	{
		mServer.stop(0);
	}

	/**
	 * Runs the stand-in on its own until the process is ended.
	 */
	public static void main(String[] args) throws Exception
	{
		Backend backend = start();
		System.out.println("Backend stand-in listens on " + backend.getBaseUrl());
		Thread.currentThread().join();
	}

	//============================================================================================
	//====================================== For tests ===========================================
	//============================================================================================

	/** e.g. http://127.0.0.1:18080 */
	public String getBaseUrl()
	{
		return mBaseUrl;
	}

	/** The link last written to the log (the stand-in's mail), or null. */
	public synchronized String getLastVerificationLink()
	{
		return mLastVerificationLink;
	}

	/** Verifies the client's current session, as opening its link does; false if there is none. */
	public synchronized boolean verify(String email)
	{
		Client client = mClients.get(email.toLowerCase(Locale.ROOT));
		if (client == null || client.mSession == null)
		{
			return false;
		}
		verifySession(client.mSession);
		return true;
	}

	/** The client registered with this e-mail address, or null. */
	public synchronized Client getClient(String email)
	{
		return mClients.get(email.toLowerCase(Locale.ROOT));
	}

	/** Adds an unread message for the client and returns its id, or null for an unknown client. */
	public synchronized String addMessage(String email, String subject, String body)
	{
		Client client = mClients.get(email.toLowerCase(Locale.ROOT));
		if (client == null)
		{
			return null;
		}
		return addMessage(client, subject, body, System.currentTimeMillis());
	}

	/** A copy of the client's message list (empty for an unknown client). */
	public synchronized List<Message> getMessages(String email)
	{
		Client client = mClients.get(email.toLowerCase(Locale.ROOT));
		return client == null ? new ArrayList<Message>() : new ArrayList<Message>(client.mMessages);
	}

	/** Replaces the shop list (a JSON array); the ETag follows it. */
	public synchronized void setShops(String shopsJson)
	{
		mShopsJson = shopsJson;
	}

	/** Replaces the campaigns reply; "${base}" in it is served as the base URL. */
	public synchronized void setCampaigns(String campaignsJson)
	{
		mCampaignsJson = campaignsJson;
	}

	/** Sets the client's own details, as editing them in the app does; false for an unknown client. */
	public synchronized boolean setClientDetails(String email, String firstName, String infix, String lastName, String phoneNumber, String gender)
	{
		Client client = mClients.get(email.toLowerCase(Locale.ROOT));
		if (client == null)
		{
			return false;
		}
		client.mFirstName = firstName;
		client.mInfix = infix;
		client.mLastName = lastName;
		client.mPhoneNumber = phoneNumber;
		client.mGender = gender;
		client.mUpdated = System.currentTimeMillis();
		return true;
	}

	/** Replaces the config; "${base}" in it is served as the base URL. */
	public synchronized void setConfig(String configJson)
	{
		mConfigJson = configJson;
	}

	/** Adds (or replaces) a top-level section of the config, e.g. "startupMessage". */
	public synchronized void addConfigSection(String name, String sectionJson)
	{
		JsonObject config = JsonParser.parseString(mConfigJson).getAsJsonObject();
		config.add(name, JsonParser.parseString(sectionJson));
		mConfigJson = gson.toJson(config);
	}

	/** How often method and path (case-insensitive, without query) were asked for. */
	public synchronized int getRequestCount(String method, String path)
	{
		Integer count = mRequestCounts.get(method.toUpperCase(Locale.ROOT) + " " + path.toLowerCase(Locale.ROOT));
		return count == null ? 0 : count;
	}

	//============================================================================================
	//====================================== Routing =============================================
	//============================================================================================

	private synchronized void handle(HttpExchange exchange) throws IOException
	{
		try
		{
			String method = exchange.getRequestMethod().toUpperCase(Locale.ROOT);
			String path = exchange.getRequestURI().getPath().toLowerCase(Locale.ROOT);
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());

			String route = method + " " + path;
			mRequestCounts.merge(route, 1, Integer::sum);

			switch (route)
			{
				case "GET /config":
					if (checkSignature(exchange, mConfigSecretKey, null))
						send(exchange, 200, kJsonType, fill(mConfigJson));
					break;
				case "POST /api/session":
					if (checkSignature(exchange, kPrivateSecretKey, body))
						register(exchange, parseBody(body));
					break;
				case "GET /api/session":
					if (checkSignature(exchange, kPrivateSecretKey, null))
						checkSession(exchange, mSessions.get(query.get("sessionid")));
					break;
				case "GET /api/session/do/resendemail":
					// The app sends this one unsigned
					resendEmail(exchange, mSessions.get(query.get("sessionidtoberesent")));
					break;
				case "PUT /api/session/do/setpndetails":
					if (checkSignature(exchange, kPrivateSecretKey, body))
						setPushDetails(exchange, parseBody(body));
					break;
				case "GET /api/client":
					if (checkSignature(exchange, kPrivateSecretKey, null))
						getClient(exchange, mSessions.get(query.get("sessionid")));
					break;
				case "POST /api/client":
					if (checkSignature(exchange, kPrivateSecretKey, body))
						updateClient(exchange, parseBody(body));
					break;
				case "GET /api/assistant":
					if (checkSignature(exchange, kXAuthSecretKey, null))
						getAssistant(exchange, mSessions.get(query.get("sessionid")));
					break;
				case "GET /api/pramessages":
					if (checkSignature(exchange, kPrivateSecretKey, null))
						getMessages(exchange, mSessions.get(query.get("sessionid")));
					break;
				case "PUT /api/pramessages/do/markasread":
				case "PUT /api/pramessages/do/delete":
					if (checkSignature(exchange, kPrivateSecretKey, body))
						changeMessage(exchange, parseBody(body), path.endsWith("delete"));
					break;
				case "GET /campaigns":
					if (checkSignature(exchange, kXAuthSecretKey, null))
						send(exchange, 200, kJsonType, fill(mCampaignsJson));
					break;
				case "HEAD /shops":
				case "GET /shops":
					if (checkSignature(exchange, kPrivateSecretKey, null))
					{
						exchange.getResponseHeaders().set("ETag", "\"" + sha1(mShopsJson) + "\"");
						send(exchange, 200, kJsonType, mShopsJson);
					}
					break;
				case "GET /verify":
					verifyLink(exchange, query.get("token"));
					break;
				case "GET /appointment":
					send(exchange, 200, kHtmlType, readData("appointment.html"));
					break;
				default:
					if (method.equals("GET") && path.startsWith("/pages/"))
						sendFile(exchange, "pages", path.substring(7), kHtmlType);
					else if (method.equals("GET") && path.startsWith("/img/"))
						sendFile(exchange, "img", path.substring(5), "image/png");
					else
						sendStatus(exchange, 404, "Dit adres bestaat niet.");
			}
		}
		finally
		{
			exchange.close();
		}
	}

	//============================================================================================
	//====================================== Web service =========================================
	//============================================================================================

	/**
	 * POST Session: a new unverified session for a new or known client; the verification link goes
	 * to the log.
	 */
	private void register(HttpExchange exchange, JsonObject request) throws IOException
	{
		String email = field(request, "Email");
		String postalCode = field(request, "PostalCode");
		if (email == null || !email.matches("[^@\\s\"]+@[^@\\s\"]+\\.[^@\\s\"]+"))
		{
			sendStatus(exchange, 400, "Vul een geldig e-mailadres in.");
			return;
		}
		if (postalCode == null || !postalCode.matches("[1-9][0-9]{3}[A-Z]{2}"))
		{
			sendStatus(exchange, 400, "Vul een geldige postcode in, zoals 1234AB.");
			return;
		}

		Client client = mClients.get(email.toLowerCase(Locale.ROOT));
		boolean newClient = client == null;
		if (newClient)
		{
			client = new Client(email);
			mClients.put(email.toLowerCase(Locale.ROOT), client);
		}
		else
		{
			// The earlier session is replaced, so it is unknown from now on
			mSessions.remove(client.mSession.mID);
		}
		client.mPostalCode = postalCode;
		assignAssistant(client);

		Session session = new Session(client, newClient, field(request, "devicePNToken"));
		client.mSession = session;
		mSessions.put(session.mID, session);
		mailVerificationLink(session);

		JsonObject reply = status(200, "");
		reply.addProperty("SessionID", session.mID);
		send(exchange, reply);
	}

	/** GET Session */
	private void checkSession(HttpExchange exchange, Session session) throws IOException
	{
		if (session == null)
		{
			sendStatus(exchange, 404, kSessionUnknown);
			return;
		}
		JsonObject reply = status(200, "");
		reply.addProperty("Verified", session.mVerified);
		reply.addProperty("IsNewClient", session.mNewClient);
		send(exchange, reply);
	}

	/** GET session/Do/ResendEmail */
	private void resendEmail(HttpExchange exchange, Session session) throws IOException
	{
		if (session == null)
		{
			sendStatus(exchange, 404, kSessionUnknown);
			return;
		}
		mailVerificationLink(session);
		sendStatus(exchange, 200, "");
	}

	/** PUT session/do/SetPNDetails */
	private void setPushDetails(HttpExchange exchange, JsonObject request) throws IOException
	{
		Session session = mSessions.get(field(request, "sessionid"));
		String token = field(request, "devicePNToken");
		if (session == null)
		{
			sendStatus(exchange, 404, kSessionUnknown);
		}
		else if (token == null || token.isEmpty())
		{
			sendStatus(exchange, 400, "Er is geen pushtoken meegestuurd.");
		}
		else
		{
			session.mPushToken = token;
			sendStatus(exchange, 200, "");
		}
	}

	/** GET Client */
	private void getClient(HttpExchange exchange, Session session) throws IOException
	{
		if (session == null)
		{
			sendStatus(exchange, 404, kSessionUnknown);
			return;
		}
		Client client = session.mClient;
		JsonObject json = new JsonObject();
		json.addProperty("ClientID", client.mEmail);
		json.addProperty("Email", client.mEmail);
		json.addProperty("PostalCode", client.mPostalCode);
		json.addProperty("Lat", client.mLat);
		json.addProperty("Lon", client.mLon);
		json.addProperty("Name", client.getName());
		json.addProperty("Initials", client.getInitials());
		json.addProperty("FirstName", client.mFirstName);
		json.addProperty("Infix", client.mInfix);
		json.addProperty("LastName", client.mLastName);
		json.addProperty("Gender", client.mGender);
		json.addProperty("PhoneNumber", client.mPhoneNumber);
		json.addProperty("Verified", String.valueOf(session.mVerified));
		json.addProperty("ShopID", client.mShopID);
		json.addProperty("AssistantID", client.mAssistantID);
		json.addProperty("Source", "app");
		json.addProperty("Created", formatDate(client.mCreated));
		json.addProperty("Updated", formatDate(client.mUpdated));

		JsonObject reply = status(200, "");
		reply.add("client", json);
		send(exchange, reply);
	}

	/** POST Client: {SessionID:"…",ClientDetails:{FirstName,Infix,LastName,PhoneNumber,Gender}} */
	private void updateClient(HttpExchange exchange, JsonObject request) throws IOException
	{
		Session session = mSessions.get(field(request, "SessionID"));
		JsonObject details = request == null ? null : member(request, "ClientDetails");
		if (session == null)
		{
			sendStatus(exchange, 404, kSessionUnknown);
			return;
		}
		if (details == null)
		{
			sendStatus(exchange, 400, "De gegevens ontbreken.");
			return;
		}
		Client client = session.mClient;
		client.mFirstName = field(details, "FirstName");
		client.mInfix = field(details, "Infix");
		client.mLastName = field(details, "LastName");
		client.mPhoneNumber = field(details, "PhoneNumber");
		client.mGender = field(details, "Gender");
		client.mUpdated = System.currentTimeMillis();
		sendStatus(exchange, 200, "Je gegevens zijn opgeslagen.");
	}

	/** GET Assistant: the assistant assigned to the session's client. */
	private void getAssistant(HttpExchange exchange, Session session) throws IOException
	{
		if (session == null)
		{
			sendStatus(exchange, 404, kSessionUnknown);
			return;
		}
		JsonObject assistant = findAssistant(session.mClient.mAssistantID);
		if (assistant == null)
		{
			sendStatus(exchange, 404, "Er is nog geen assistent aan je gekoppeld.");
			return;
		}
		JsonObject json = assistant.deepCopy();
		int clientCount = 0;
		for (Client client : mClients.values())
		{
			if (session.mClient.mAssistantID.equals(client.mAssistantID))
				clientCount++;
		}
		json.addProperty("ClientCount", clientCount);

		JsonObject reply = status(200, "");
		reply.add("assistant", json);
		send(exchange, reply);
	}

	/** GET pramessages */
	private void getMessages(HttpExchange exchange, Session session) throws IOException
	{
		if (session == null)
		{
			sendStatus(exchange, 404, kSessionUnknown);
			return;
		}
		JsonArray messages = new JsonArray();
		for (Message message : session.mClient.mMessages)
		{
			JsonObject json = new JsonObject();
			json.addProperty("messageID", message.mID);
			json.addProperty("subject", message.mSubject);
			json.addProperty("body", message.mBody);
			json.addProperty("toAddress", session.mClient.mEmail);
			json.addProperty("read", message.mRead);
			json.addProperty("date", formatDate(message.mDate));
			messages.add(json);
		}
		JsonObject reply = status(200, "");
		reply.add("pramessages", messages);
		send(exchange, reply);
	}

	/** PUT pramessages/do/markasread and pramessages/do/delete: {messageid:"…",sessionid:"…"} */
	private void changeMessage(HttpExchange exchange, JsonObject request, boolean delete) throws IOException
	{
		Session session = mSessions.get(field(request, "sessionid"));
		if (session == null)
		{
			sendStatus(exchange, 404, kSessionUnknown);
			return;
		}
		String messageID = field(request, "messageid");
		for (Message message : session.mClient.mMessages)
		{
			if (message.mID.equalsIgnoreCase(messageID))
			{
				if (delete)
					session.mClient.mMessages.remove(message);
				else
					message.mRead = true;
				sendStatus(exchange, 200, "");
				return;
			}
		}
		sendStatus(exchange, 404, "Dit bericht bestaat niet.");
	}

	/** GET verify?token=…, the link from the verification mail; answers a page for the browser. */
	private void verifyLink(HttpExchange exchange, String token) throws IOException
	{
		for (Session session : mSessions.values())
		{
			if (session.mVerifyToken.equals(token))
			{
				verifySession(session);
				send(exchange, 200, kHtmlType, page("E-mailadres bevestigd", "Je e-mailadres is bevestigd. Open de app om verder te gaan."));
				return;
			}
		}
		send(exchange, 404, kHtmlType, page("Link verlopen", "Deze link is onbekend of verlopen. Vraag in de app een nieuwe e-mail aan."));
	}

	//============================================================================================
	//====================================== State ===============================================
	//============================================================================================

	private void mailVerificationLink(Session session)
	{
		mLastVerificationLink = mBaseUrl + "/verify?token=" + session.mVerifyToken;
		System.out.println("Verificatie-e-mail aan " + session.mClient.mEmail + ": " + mLastVerificationLink);
	}

	/** The first verification of a client brings the two welcome messages from its assistant. */
	private void verifySession(Session session)
	{
		session.mVerified = true;
		Client client = session.mClient;
		if (!client.mWelcomed)
		{
			client.mWelcomed = true;
			JsonObject assistant = findAssistant(client.mAssistantID);
			String name = assistant == null ? "je reisassistent" : assistant.get("Name").getAsString();
			long now = System.currentTimeMillis();
			for (int i = 0; i < mWelcomeMessages.size(); i++)
			{
				JsonObject text = mWelcomeMessages.get(i).getAsJsonObject();
				// One second apart, so the app orders them as sent
				addMessage(client, text.get("subject").getAsString(), text.get("body").getAsString().replace("${assistant}", name), now - (mWelcomeMessages.size() - 1 - i) * 1000L);
			}
		}
	}

	private String addMessage(Client client, String subject, String body, long date)
	{
		Message message = new Message(String.valueOf(++mLastMessageID), subject, body, date);
		client.mMessages.add(message);
		return message.mID;
	}

	/**
	 * Assigns the assistant whose shop's postcode number is nearest to the client's, and takes the
	 * shop's position as the client's.
	 */
	private void assignAssistant(Client client)
	{
		JsonArray shops = JsonParser.parseString(mShopsJson).getAsJsonArray();
		int postcodeNumber = Integer.parseInt(client.mPostalCode.substring(0, 4));
		int bestDistance = Integer.MAX_VALUE;
		for (JsonElement element : mAssistants)
		{
			JsonObject assistant = element.getAsJsonObject();
			for (JsonElement shopElement : shops)
			{
				JsonObject shop = shopElement.getAsJsonObject();
				if (!shop.get("shopNumber").getAsString().equalsIgnoreCase(assistant.get("ShopID").getAsString()))
					continue;
				String shopDigits = shop.get("postCode").getAsString().replaceAll("[^0-9]", "");
				int distance = Math.abs(postcodeNumber - Integer.parseInt(shopDigits));
				if (distance < bestDistance)
				{
					bestDistance = distance;
					client.mAssistantID = Long.valueOf(assistant.get("AssistantID").getAsString());
					client.mShopID = Long.valueOf(shop.get("shopNumber").getAsString());
					client.mLat = shop.get("latitude").getAsDouble();
					client.mLon = shop.get("longitude").getAsDouble();
				}
			}
		}
	}

	private JsonObject findAssistant(Long assistantID)
	{
		for (JsonElement element : mAssistants)
		{
			JsonObject assistant = element.getAsJsonObject();
			if (assistantID != null && assistant.get("AssistantID").getAsString().equals(assistantID.toString()))
				return assistant;
		}
		return null;
	}

	//============================================================================================
	//====================================== Helpers =============================================
	//============================================================================================

	/**
	 * Checks xauth_hash = lowercase hex of HmacSHA1(secret, timestamp + random + data), where data is
	 * the body for POST/PUT and the full URL for GET/HEAD. Answers Status 401 when it fails.
	 */
	private boolean checkSignature(HttpExchange exchange, String secret, String body) throws IOException
	{
		String timestamp = exchange.getRequestHeaders().getFirst("xauth_timestamp");
		String random = exchange.getRequestHeaders().getFirst("xauth_random");
		String hash = exchange.getRequestHeaders().getFirst("xauth_hash");
		String data = body != null ? body : mBaseUrl + exchange.getRequestURI().toString();
		if (timestamp != null && random != null && hash != null && hash.equals(hmacSha1(secret, timestamp + random + data)))
		{
			return true;
		}
		sendStatus(exchange, 401, "Geen geldige ondertekening.");
		return false;
	}

	private static String hmacSha1(String secret, String data)
	{
		try
		{
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
			return hex(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}

	private static String sha1(String data)
	{
		try
		{
			return hex(MessageDigest.getInstance("SHA-1").digest(data.getBytes(StandardCharsets.UTF_8)));
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}

	private static String hex(byte[] bytes)
	{
		StringBuilder builder = new StringBuilder();
		for (byte b : bytes)
		{
			builder.append(String.format("%02x", b));
		}
		return builder.toString();
	}

	/** Request bodies have unquoted keys, so they are read leniently; null if not an object. */
	private static JsonObject parseBody(String body)
	{
		try
		{
			JsonReader reader = new JsonReader(new StringReader(body));
			reader.setLenient(true);
			JsonElement element = JsonParser.parseReader(reader);
			return element.isJsonObject() ? element.getAsJsonObject() : null;
		}
		catch (JsonParseException e)
		{
			return null;
		}
	}

	/** A string value by key, ignoring the key's case; null if absent or not a value. */
	private static String field(JsonObject object, String key)
	{
		JsonElement element = object == null ? null : memberElement(object, key);
		return element != null && element.isJsonPrimitive() ? element.getAsString() : null;
	}

	private static JsonObject member(JsonObject object, String key)
	{
		JsonElement element = memberElement(object, key);
		return element != null && element.isJsonObject() ? element.getAsJsonObject() : null;
	}

	private static JsonElement memberElement(JsonObject object, String key)
	{
		for (Map.Entry<String, JsonElement> entry : object.entrySet())
		{
			if (entry.getKey().equalsIgnoreCase(key))
				return entry.getValue();
		}
		return null;
	}

	/** Query parameters with lower-cased names. */
	private static Map<String, String> parseQuery(String rawQuery)
	{
		Map<String, String> query = new HashMap<String, String>();
		if (rawQuery != null)
		{
			for (String pair : rawQuery.split("&"))
			{
				int equals = pair.indexOf('=');
				String name = equals < 0 ? pair : pair.substring(0, equals);
				String value = equals < 0 ? "" : pair.substring(equals + 1);
				query.put(URLDecoder.decode(name, StandardCharsets.UTF_8).toLowerCase(Locale.ROOT), URLDecoder.decode(value, StandardCharsets.UTF_8));
			}
		}
		return query;
	}

	/** yyyy-MM-dd HH:mm:ss+0000, as the app's models parse it */
	private static String formatDate(long millis)
	{
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ", Locale.ROOT);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date(millis));
	}

	private String fill(String text)
	{
		return text.replace(kBasePlaceholder, mBaseUrl);
	}

	private static String readData(String name) throws IOException
	{
		return Files.readString(Path.of(kDataDir, name));
	}

	private static String page(String title, String text)
	{
		return "<!DOCTYPE html>\n<html lang=\"nl\">\n<head><meta charset=\"utf-8\"><title>" + title + "</title></head>\n<body>\n<h1>" + title + "</h1>\n<p>" + text + "</p>\n</body>\n</html>\n";
	}

	private static JsonObject status(int status, String message)
	{
		JsonObject reply = new JsonObject();
		reply.addProperty("Status", status);
		reply.addProperty("Message", message);
		return reply;
	}

	private static void sendStatus(HttpExchange exchange, int status, String message) throws IOException
	{
		send(exchange, status(status, message));
	}

	private static void send(HttpExchange exchange, JsonObject reply) throws IOException
	{
		send(exchange, 200, kJsonType, gson.toJson(reply));
	}

	private static void send(HttpExchange exchange, int code, String type, String text) throws IOException
	{
		send(exchange, code, type, text.getBytes(StandardCharsets.UTF_8));
	}

	/** A HEAD request gets the headers only. */
	private static void send(HttpExchange exchange, int code, String type, byte[] data) throws IOException
	{
		exchange.getResponseHeaders().set("Content-Type", type);
		if (exchange.getRequestMethod().equalsIgnoreCase("HEAD"))
		{
			exchange.sendResponseHeaders(code, -1);
			return;
		}
		exchange.sendResponseHeaders(code, data.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(data);
		}
	}

	/** Serves stubs/data/<folder>/<name>; names are plain file names. */
	private static void sendFile(HttpExchange exchange, String folder, String name, String type) throws IOException
	{
		Path file = Path.of(kDataDir, folder, name);
		if (name.matches("[a-z0-9_-]+\\.[a-z]+") && Files.isRegularFile(file))
			send(exchange, 200, type, Files.readAllBytes(file));
		else
			send(exchange, 404, kHtmlType, page("Niet gevonden", "Deze pagina bestaat niet."));
	}

	//============================================================================================
	//====================================== Records =============================================
	//============================================================================================

	/** A registered client; one session at a time. */
	public static class Client
	{
		private final String mEmail;
		private final long mCreated = System.currentTimeMillis();
		private long mUpdated = mCreated;
		private String mPostalCode;
		private String mFirstName;
		private String mInfix;
		private String mLastName;
		private String mPhoneNumber;
		private String mGender;
		private Long mShopID;
		private Long mAssistantID;
		private double mLat;
		private double mLon;
		private boolean mWelcomed;
		private Session mSession;
		private final List<Message> mMessages = new ArrayList<Message>();

		private Client(String email)
		{
			mEmail = email;
		}

		public String getEmail() { return mEmail; }
		public String getPostalCode() { return mPostalCode; }
		public String getFirstName() { return mFirstName; }
		public String getInfix() { return mInfix; }
		public String getLastName() { return mLastName; }
		public String getPhoneNumber() { return mPhoneNumber; }
		public String getGender() { return mGender; }
		public Long getShopID() { return mShopID; }
		public Long getAssistantID() { return mAssistantID; }
		/** The current session; earlier ones are gone. */
		public Session getSession() { return mSession; }

		/** First, infix and last name, or null if none is known */
		private String getName()
		{
			String name = "";
			for (String part : new String[] {mFirstName, mInfix, mLastName})
			{
				if (part != null && !part.isEmpty())
					name = name.isEmpty() ? part : name + " " + part;
			}
			return name.isEmpty() ? null : name;
		}

		/** "Anna Maria" gives "A.M.", or null without a first name */
		private String getInitials()
		{
			if (mFirstName == null || mFirstName.trim().isEmpty())
				return null;
			String initials = "";
			for (String part : mFirstName.trim().split("\\s+"))
			{
				initials += part.substring(0, 1).toUpperCase(Locale.ROOT) + ".";
			}
			return initials;
		}
	}

	/** A session made by a registration; verified by its link. */
	public static class Session
	{
		private final String mID = UUID.randomUUID().toString().replace("-", "");
		private final String mVerifyToken = UUID.randomUUID().toString().replace("-", "");
		private final Client mClient;
		private final boolean mNewClient;
		private boolean mVerified;
		private String mPushToken;

		private Session(Client client, boolean newClient, String pushToken)
		{
			mClient = client;
			mNewClient = newClient;
			mPushToken = pushToken;
		}

		public String getID() { return mID; }
		public boolean isVerified() { return mVerified; }
		public String getPushToken() { return mPushToken; }
	}

	/** A message from the assistant to the client. */
	public static class Message
	{
		private final String mID;
		private final String mSubject;
		private final String mBody;
		private final long mDate;
		private boolean mRead;

		private Message(String id, String subject, String body, long date)
		{
			mID = id;
			mSubject = subject;
			mBody = body;
			mDate = date;
		}

		public String getID() { return mID; }
		public String getSubject() { return mSubject; }
		public boolean isRead() { return mRead; }
	}
}
