/*
 * Keeps a chat connection alive from a background service: one handler thread loops while stop is
 * false, reconnecting, authenticating, syncing presence and registering listeners, and a separate
 * sender thread pushes stored unsent messages. On each reconnect the loop first asks the server
 * whether the user is still allowed, then starts the sender if needed and pulls unread messages
 * into the database, notifying when any arrive. Incoming chat messages are confirmed to the server
 * before being stored, while presence stanzas update stored users through a filter. The volatile
 * stop flag, set on denial or in onDestroy, ends the handler loop, the sender and the unread
 * retries.
 */
package com.ixmetec.services;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.Process;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.RequestFuture;
import com.ixmetec.R;
import com.ixmetec.activity.MainActivity;
import com.ixmetec.chat.XMPPConnection;
import com.ixmetec.config.Configuration;
import com.ixmetec.database.MessageDAO;
import com.ixmetec.database.SetupDAO;
import com.ixmetec.database.UserDAO;
import com.ixmetec.http.JsonObjectRequest;
import com.ixmetec.http.RequestProcess;
import com.ixmetec.model.User;
import com.ixmetec.receiver.ScreenReceiver;
import com.ixmetec.uri.MessageURI;
import com.ixmetec.uri.UserURI;
import com.ixmetec.utils.Badger;
import com.ixmetec.utils.Utils;

import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.chat.Chat;
import org.jivesoftware.smack.chat.ChatMessageListener;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Stanza;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;

public class ConnectionService extends Service {
	private Looper mServiceLooper;
	private ServiceHandler mServiceHandler;
	/**
	 * Built in initPacket on each start message and registered together with packetFilter only
	 * while no chat listener exists.
	 */
	private PacketListener packetListener;
	private PacketFilter packetFilter;
	/**
	 * Created once per service instance by initScreenReceiver and unregistered in onDestroy.
	 */
	private ScreenReceiver screenReceiver;

	private String serviceName = "ConnectionService";
	/**
	 * Written from onDestroy on the main thread and read by the handler and sender threads, hence
	 * volatile; the shown code only ever sets it to true.
	 */
	private volatile boolean stop = false;

	// Handler that process the messages asynchronously
	private final class ServiceHandler extends Handler {
		/**
		 * Created but not started by setupSendMessagesThread; handleMessage starts it after a
		 * reconnect and replaces it once it has terminated.
		 */
		private Thread threadSendMessages;

		public ServiceHandler(Looper looper) {
			super(looper);
		}

		/**
		 * Each pass reloads the connected user's unsent messages and, only while authenticated,
		 * sends each one until the server confirms it; a message skipped while unauthenticated
		 * waits for a later pass. Messages go one at a time, so one unconfirmed message holds back
		 * the rest.
		 */
		private void setupSendMessagesThread() {
			threadSendMessages = new Thread(new Runnable() {

				@Override
				public void run() {
					while (!stop) {
						try {
							// Any exception in a pass is swallowed, and the pass runs again after
							// the next sleep.
							Thread.sleep(Configuration.THREAD_SLEEP_TIME);
							MessageDAO dao = new MessageDAO(
									getApplicationContext());
							User user = User
									.getConnectedUser(getApplicationContext());
							List<com.ixmetec.model.Message> list = dao.getUnsentMessages(user.id);
							for (com.ixmetec.model.Message message : list) {

								final User userTo = new User();
								userTo.id = message.to;
								ChatMessageListener listener = new ChatMessageListener() {

									@Override
									public void processMessage(Chat chat,
											org.jivesoftware.smack.packet.Message msg) {
									}

								};
								// The chat listener given here ignores every message.
								XMPPConnection.createChat(userTo, listener);
								if (XMPPConnection.isAuthenticated()) {
									org.jivesoftware.smack.packet.Message xmppMessage = new org.jivesoftware.smack.packet.Message();
									// The stored date is carried in a date element under the
									// message:date namespace, next to the body.
									DefaultPacketExtension messageDate = new DefaultPacketExtension(
											"date", "message:date");
									messageDate.setValue("date",
											message.date.toString());
									xmppMessage.addExtension(messageDate);
									xmppMessage.setBody(message.message);

									boolean messageSent = false;
									// Retries every 400 ms until receivedServer returns status 0
									// and the message is marked arrived, or the service stops. The
									// stanza is sent again on each retry, and a 401 ends the whole
									// sender thread.
									while (!messageSent && !stop) {
										try {
											Thread.sleep(Configuration.THREAD_SLEEP_TIME);

											XMPPConnection.sendMessage(xmppMessage);

											RequestFuture<JSONObject> future = RequestFuture
													.newFuture();
											JsonObjectRequest jsonRequest = new JsonObjectRequest(
													Method.GET,
													MessageURI
															.receivedURL(
																	message.to,
																	message.date,
																	"/message/receivedServer/"),
													null,
													UserURI.getUserHeaders(User
															.getConnectedUser(getApplicationContext())),
													future, future);
											RequestProcess
													.getInstance(
															getApplicationContext())
													.addToRequestQueue(
															jsonRequest);

											// After 15 seconds without a reply get throws, the
											// inner catch absorbs it and the loop goes round
											// again.
											JSONObject returnValue = future
													.get(15L,
															TimeUnit.SECONDS);
											// Only status 0 saves the message as arrived; any
											// other status except AUTH_DENIED keeps the retries
											// going.
											if (returnValue.getInt("status") == 0) {
												message.arrived = 1;
												dao.updateMessage(message);
												messageSent = true;
											} else if (returnValue
													.getInt("status") == Configuration.AUTH_DENIED) {
												// Returning ends run, so the thread terminates;
												// handleMessage builds a new one at the next
												// disconnect.
												return;
											}
										} catch (Exception e) {
										}
									}
								}
							}
						} catch (Exception e) {
						}
					}
				}
			});
		}

		/**
		 * Blocks the handler thread, retrying every 400 ms until one response is processed or the
		 * service stops. A 401 stops it without storing or notifying. The message argument is not
		 * read.
		 */
		private void getUnreadMessages(final com.ixmetec.model.Message message) {
			boolean gotUnreadMessages = false;
			while (!gotUnreadMessages && !stop) {
				try {
					Thread.sleep(Configuration.THREAD_SLEEP_TIME);
					RequestFuture<JSONObject> future = RequestFuture
							.newFuture();
					JsonObjectRequest jsonRequest = new JsonObjectRequest(
							Method.GET,
							Configuration.getURL("/message/unread/"),
							null,
							UserURI.getUserHeaders(User
									.getConnectedUser(getApplicationContext())),
							future, future);
					RequestProcess.getInstance(getApplicationContext())
							.addToRequestQueue(jsonRequest);
					// A timeout after 10 seconds throws into the outer catch, and the whole
					// request is retried.
					JSONObject returnValue = future.get(10L,
							TimeUnit.SECONDS);

					if (returnValue.getInt("status") == Configuration.AUTH_DENIED) {
						break;
					}
					int totalMessages = 0;
					// Each entry is one conversation: its fromUser becomes a stored User and each
					// item in unreceivedMessages becomes a RECEIVED message; a bad entry is
					// skipped, keeping any messages already inserted from it.
					JSONArray messages = returnValue.getJSONArray("response");
					for (int i = 0; i < messages.length(); i++) {
						try {
							JSONObject values = messages.getJSONObject(i);
							JSONObject fromUserJson = values
									.getJSONObject("fromUser");
							final User user = new User();
							User.populateUser(user, fromUserJson);
							user.talkedTo = values.getString("toUser");

							JSONArray unreceivedMessages = values
									.getJSONArray("unreceivedMessages");
							totalMessages += unreceivedMessages.length();
							for (int a = 0; a < unreceivedMessages.length(); a++) {
								com.ixmetec.model.Message newMessage = new com.ixmetec.model.Message();
								JSONObject messagesJson = unreceivedMessages
										.getJSONObject(a);
								newMessage.message = messagesJson
										.getString("message");
								// idServer comes from the conversation entry, not the message, so
								// all messages of one entry share it.
								newMessage.idServer = values.getString("_id");

								newMessage.to = values.getString("toUser");
								newMessage.from = fromUserJson.getString("_id");
								newMessage.mode = com.ixmetec.model.Message.Mode.RECEIVED;
								// date is the local arrival time while dateSent is the server's
								// timestamp; after the inner loop dateTalkedTo holds the last
								// message's dateSent.
								newMessage.date = Calendar.getInstance()
										.getTimeInMillis();
								newMessage.dateSent = unreceivedMessages
										.getJSONObject(a).getLong("date");
								user.dateTalkedTo = newMessage.dateSent;

								SetupDAO<com.ixmetec.model.Message> messageDAO = new MessageDAO(
										getApplicationContext());
								messageDAO.insert(newMessage);
							}
							// The sender is stored only when the entry brought at least one
							// message.
							if (unreceivedMessages.length() > 0) {
								SetupDAO<User> userDAO = new UserDAO(
										getApplicationContext());
								userDAO.insert(user);
							}
						} catch (Exception e) {
						}
					}
					// Example: entries with 2 and 3 messages give totalMessages 5, the plural text
					// for 5, and a badge raised from, say, 4 to 9.
					if (totalMessages > 0) {
						Intent resultIntent = new Intent(
								getApplicationContext(), MainActivity.class);
						Resources res = getResources();
						String text = res
								.getQuantityString(
										R.plurals.notificationUnreadMessages,
										totalMessages, totalMessages);
						Utils.buildNotification(getApplicationContext(),
								resultIntent, Configuration.NOTIFICATION_ID, R.drawable.notification_icon,
								getString(R.string.notificationUnreadTitle),
								text);
						Utils.vibrate(getApplicationContext(),
								Configuration.VIBRATION_TIME);
						int count = Badger
								.getLauncherBadgerCount(getApplicationContext());
						Badger.setLauncherBadger(getApplicationContext(),
								count + totalMessages);
					}
					// Set even when no messages came back, so an empty response also ends the
					// retries.
					gotUnreadMessages = true;
				} catch (Exception e) {
				}
			}
		}

		/**
		 * Sends the connected user's presence with a PUT and, on status 0, mirrors it as an
		 * available XMPP presence whose status text is "online" or "offline", the same text the
		 * packet filter compares. Only then is the updated flag set, so until a status 0 reply
		 * arrives each loop pass queues another request; errors are dropped.
		 */
		public void updatePresence() {
			final User user = User.getConnectedUser(getApplicationContext());
			JsonObjectRequest jsonRequest = new JsonObjectRequest(Method.PUT,
					Configuration.getURL("/user/setPresence/"),
					UserURI.getUserParams(user, false, false),
					UserURI.getUserHeaders(user),
					new Response.Listener<JSONObject>() {

						@Override
						public void onResponse(JSONObject result) {
							try {
								if (result.getInt("status") == 0) {
									Presence presence = new Presence(
											Presence.Type.available);
									presence.setStatus(user.presence.intValue() == User.OFFLINE ? "offline"
											: "online");
									XMPPConnection.sendPresence(presence);

									User.setPresenceUpdated(
											getApplicationContext(), true);
								}
							} catch (Exception e) {

							}
						}
					}, new Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError error) {
						}
					});
			RequestProcess.getInstance(getApplicationContext())
					.addToRequestQueue(jsonRequest);
		}

		private void initPacket() {
			packetListener = new PacketListener() {

				@Override
				public void processPacket(Stanza stanza)
						throws SmackException.NotConnectedException {
				}

			};

			// Used only for its side effect. It stores the sender's presence and returns false, so
			// the empty listener never receives a stanza. A sender not in the database gets a new
			// User with just its id. A presence without status text counts as offline.
			packetFilter = new PacketFilter() {

				@Override
				public boolean accept(Stanza stanza) {
					// Only exact Presence objects are handled; subclasses and other stanzas pass
					// through untouched.
					if (stanza.getClass().equals(Presence.class)) {
						Presence presence = (Presence) stanza;
						// The sender's id is the JID part before @, so "abc@host/res" gives "abc".
						String from = presence.getFrom().split("@")[0];
						UserDAO dao = new UserDAO(getApplicationContext());
						User user = dao.getUser(from);
						if (user == null) {
							user = new User();
							user.id = from;
						}
						user.presence = "online".equals(presence.getStatus()) ? User.ONLINE
								: User.OFFLINE;

						dao.insert(user);

					}
					return false;
				}

			};
		}

		private void initScreenReceiver() {
			// A later start message of this service keeps the receiver already registered
			if (screenReceiver != null) return;
			screenReceiver = new ScreenReceiver();
			IntentFilter screenStateFilter = new IntentFilter();
			screenStateFilter.addAction(Intent.ACTION_SCREEN_ON);
			screenStateFilter.addAction(Intent.ACTION_SCREEN_OFF);
			registerReceiver(screenReceiver, screenStateFilter);
		}

		/**
		 * Runs on the handler thread and does not return until stop is set, so later start
		 * messages wait in the queue behind it. Setup comes first: the filter and listener, the
		 * connection, the screen receiver and an unstarted sender thread.
		 */
		@Override
		public void handleMessage(Message msg) {
			initPacket();
			XMPPConnection.setup(getApplicationContext());
			initScreenReceiver();
			setupSendMessagesThread();

			// Counts connected passes in steps of 0.4; passes made while disconnected add nothing.
			double counter = 0.0;
			while (!stop) {
				try {
					Thread.sleep(Configuration.THREAD_SLEEP_TIME);

					if (!XMPPConnection.isConnected()) {
						// Clearing the flag makes the presence step below send presence again once
						// reconnected.
						User.setPresenceUpdated(getApplicationContext(), false);

						// isAllowed throws on a timeout or bad reply, so the catch below skips
						// connect and the check repeats next pass; only an AUTH_DENIED status logs
						// the user out and ends the service.
						if (!isAllowed()) {
							stop = true;
							User.clearConnectedUser(getApplicationContext());
							break;
						}

						XMPPConnection.connect(getApplicationContext());

						// A sender that ended after a 401 can't be started again: a new one is made
						if (threadSendMessages.getState() == Thread.State.TERMINATED) {
							setupSendMessagesThread();
						}
						if (!threadSendMessages.isAlive()) {
							threadSendMessages.start();
						}

						com.ixmetec.model.Message message = new com.ixmetec.model.Message();
						message.to = User
								.getConnectedUser(getApplicationContext()).id;

						// Look for the unread messages
						getUnreadMessages(message);
					}

					// Authentication is tried on every pass until it succeeds, right after connect
					// on a reconnect pass.
					if (!XMPPConnection.isAuthenticated()) {
						XMPPConnection.authenticate();
					}

					// Update online/offline status
					if (!User.isPresenceUpdated(getApplicationContext())) {
						updatePresence();
					}

					// App on foreground check
					User user = User.getConnectedUser(getApplicationContext());
					// A user marked online while the app is in the background becomes offline; an
					// offline user becomes online only when the last screen broadcast was
					// screen-on and the app is in the foreground, so nothing switches back before
					// the first screen broadcast.
					if ((user.presence.intValue() == User.ONLINE)
							&& !Utils
									.isAppOnForeground(getApplicationContext())) {
						User.setPresence(getApplicationContext(), User.OFFLINE, false);
					} else if ((user.presence.intValue() == User.OFFLINE)
							&& ScreenReceiver.screenStatus
									.equals(Intent.ACTION_SCREEN_ON)
							&& Utils.isAppOnForeground(getApplicationContext())) {
						User.setPresence(getApplicationContext(), User.ONLINE, false);
					}

					// An empty chat listener list is taken as a fresh connection, so the packet
					// pair and the chat listener are registered once for it, not on every pass.
					if (XMPPConnection.getChatListeners().size() == 0) {
						XMPPConnection.addPacketListener(packetListener,
								packetFilter);
						XMPPConnection.addChatListener(new ChatMessageListener() {

							@Override
							public void processMessage(Chat chat,
									org.jivesoftware.smack.packet.Message msg) {

								// The wake lock covers the whole handling, including the setRead
								// retries, and the finally releases it on every path, the early
								// returns too.
								PowerManager.WakeLock wakeLock = Utils.getWakeLock(
										getApplicationContext(),
										"processMessage");
								wakeLock.acquire();

								try {
									Document xml = Utils
											.buildXmlFromString(msg.toString());
									User user = new User();
									User.populateUser(user, xml);

									com.ixmetec.model.Message message = new com.ixmetec.model.Message();
									message.idServer = com.ixmetec.model.Message.getIdMessage(xml);

									MessageDAO messageDAO = new MessageDAO(
											getApplicationContext());
									// A message whose server id is already stored is dropped, so a
									// redelivered message is stored and notified once.
									if (messageDAO
											.getMessageByIdServer(message.idServer) != null) {
										return;
									}

									message.from = msg.getFrom().split("@")[0];
									message.to = msg.getTo().split("@")[0];
									message.message = msg.getBody();
									message.mode = com.ixmetec.model.Message.Mode.RECEIVED;
									message.date = Calendar.getInstance()
											.getTimeInMillis();
									message.dateSent = com.ixmetec.model.Message.getDate(xml);

									boolean messageRead = false;
									// This loop does not check stop; it ends only on status 0 or
									// AUTH_DENIED, and on AUTH_DENIED the message is never stored.
									while (!messageRead) {
										try {
											Thread.sleep(Configuration.THREAD_SLEEP_TIME);
											RequestFuture<JSONObject> future = RequestFuture
													.newFuture();
											JsonObjectRequest jsonRequest = new JsonObjectRequest(
													Method.PUT,
													Configuration
															.getURL("/message/setRead/"),
													MessageURI
															.getParams(message),
													UserURI.getUserHeaders(User
															.getConnectedUser(getApplicationContext())),
													future, future);
											RequestProcess
													.getInstance(
															getApplicationContext())
													.addToRequestQueue(
															jsonRequest);
											JSONObject returnValue = future
													.get(10L,
															TimeUnit.SECONDS);
											if (returnValue.getInt("status") == 0) {
												messageRead = true;
											} else if (returnValue
													.getInt("status") == Configuration.AUTH_DENIED) {
												return;
											}
										} catch (Exception e) {
										}
									}

									messageDAO.insert(message);

									SetupDAO<User> userDAO = new UserDAO(
											getApplicationContext());
									// The sender's record keeps whom it last talked to and when,
									// using the sent time.
									user.talkedTo = message.to;
									user.dateTalkedTo = message.dateSent;
									userDAO.insert(user);

									Intent resultIntent = new Intent(
											getApplicationContext(),
											MainActivity.class);
									resultIntent.putExtra("user", user);

									String talkingTo = User
											.getTalkingTo(getApplicationContext());
									// The badge always grows by one; the notification and
									// vibration are skipped only while the open conversation is
									// with this sender.
									int count = Badger
											.getLauncherBadgerCount(getApplicationContext());
									Badger.setLauncherBadger(
											getApplicationContext(), count + 1);
									if (!talkingTo.equals(user.id)) {
										Utils.buildNotification(
												getApplicationContext(),
												resultIntent,
												Configuration.NOTIFICATION_ID,
												R.drawable.notification_icon,
												user.displayName,
												msg.getBody());

										Utils.vibrate(
												getApplicationContext(),
												Configuration.VIBRATION_TIME);
									}
								} catch (Exception e) {
								} finally {
									wakeLock.release();
								}
							}
						});
					}

					if(XMPPConnection.isConnected()) {
						counter += 0.4f;
					} 
					// After about 1500 connected passes counter exceeds 600, the connection is
					// dropped and reset to 0, and the next pass takes the full reconnect path
					// again, including isAllowed and the unread fetch.
					if(counter > 600) {
						XMPPConnection.disconnect();
						counter = 0;
					}
				} catch (Exception e1) {
				}
			}

			// Reached only after stop is set; stopSelf with this start id stops the service only
			// if no newer start request has arrived.
			stopSelf(msg.arg1);
		}
	}

	@Override
	public void onCreate() {
		// A background-priority handler thread keeps the blocking loop off the main thread.
		HandlerThread thread = new HandlerThread(
				"ServiceStartArguments",
				Process.THREAD_PRIORITY_BACKGROUND);
		thread.start();

		mServiceLooper = thread.getLooper();
		mServiceHandler = new ServiceHandler(mServiceLooper);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// arg1 carries the start id to the stopSelf call at the end of handleMessage; START_STICKY
		// asks the system to recreate the service after it is killed.
		Message msg = mServiceHandler.obtainMessage();
		msg.arg1 = startId;
		mServiceHandler.sendMessage(msg);

		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void onDestroy() {
		// The handler loop and sender thread exit at their next check of stop, and the handler
		// thread once its looper has quit.
		stop = true;
		mServiceLooper.quit();
		XMPPConnection.disconnect();
		unregisterReceiver(screenReceiver);
		super.onDestroy();
	}

	/**
	 * Returns true for any status other than AUTH_DENIED; after 15 seconds without a reply, or
	 * when the status field is missing, it throws to the caller instead.
	 */
	private boolean isAllowed() throws Exception {
		RequestFuture<JSONObject> future = RequestFuture.newFuture();
		JsonObjectRequest jsonRequest = new JsonObjectRequest(Method.GET,
				Configuration.getURL("/user/isAllowed/"), null,
				UserURI.getUserHeaders(User
						.getConnectedUser(getApplicationContext())), future,
				future);
		RequestProcess.getInstance(getApplicationContext()).addToRequestQueue(jsonRequest);
		JSONObject returnValue = future.get(15L,
				TimeUnit.SECONDS);

		return (returnValue.getInt("status") != Configuration.AUTH_DENIED);
	}
}
