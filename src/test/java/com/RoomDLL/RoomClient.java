package com.RoomDLL;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

/**
 * A player's client for the tests: opens a room through the example host and speaks the rooms'
 * framing (int32 LE length, int16 LE action, UTF-16LE text).
 */
public class RoomClient implements AutoCloseable
{
	private final Socket socket;
	private final DataInputStream input;
	public int action;
	public String text;
	public final List<String> received = new ArrayList<>();  // "action:text" of each message

	/* One seat's play: reads and answers until the room closes the connection */
	public interface Seat
	{
		void play(RoomClient client) throws IOException;
	}

	/* Hosts the room on a free port in the background and returns the port */
	public static int openRoom(String roomClass, String roomInfo, String boardInfo, String... players) throws IOException
	{
		int port;
		try (ServerSocket serverSocket = new ServerSocket(0))
		{
			port = serverSocket.getLocalPort();
		}
		new Thread(() -> {
			try
			{
				RoomServer.host(port, roomClass, roomInfo, boardInfo, players);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}).start();
		return port;
	}

	/* Seats a client for each seat in order, plays each on a thread of its own and returns what each received */
	public static List<List<String>> playAll(int port, Seat... seats) throws Exception
	{
		List<CompletableFuture<List<String>>> games = new ArrayList<>();
		for (Seat seat : seats)
		{
			RoomClient client = new RoomClient(port);
			games.add(CompletableFuture.supplyAsync(() -> {
				try (client)
				{
					seat.play(client);
					return client.received;
				}
				catch (IOException e)
				{
					throw new RuntimeException(e);
				}
			}));
		}
		List<List<String>> received = new ArrayList<>();
		for (CompletableFuture<List<String>> game : games)
			received.add(game.get());
		return received;
	}

	/* Connects once the host listens; the host seats connections in the order they arrive */
	public RoomClient(int port) throws IOException, InterruptedException
	{
		Socket connected = null;
		for (int tries = 0; connected == null; tries++)
		{
			try
			{
				connected = new Socket("localhost", port);
			}
			catch (IOException e)
			{
				if (tries == 100)
					throw e;
				Thread.sleep(50);
			}
		}
		socket = connected;
		socket.setSoTimeout(10000);
		input = new DataInputStream(socket.getInputStream());
	}

	public void send(int action, String text) throws IOException
	{
		sendInOneWrite(action + ":" + text);
	}

	/* Sends each "action:text" message, all in one write */
	public void sendInOneWrite(String... messages) throws IOException
	{
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		for (String message : messages)
		{
			String[] field = message.split(":", 2);
			byte[] bytes = field[1].getBytes(StandardCharsets.UTF_16LE);
			ByteBuffer buffer = ByteBuffer.allocate(6 + bytes.length).order(ByteOrder.LITTLE_ENDIAN);
			buffer.putInt(2 + bytes.length).putShort(Short.parseShort(field[0])).put(bytes);
			output.write(buffer.array());
		}
		socket.getOutputStream().write(output.toByteArray());
	}

	/* Reads the next message into action and text; false when the room has closed the connection */
	public boolean receive() throws IOException
	{
		byte[] header = new byte[4];
		try
		{
			input.readFully(header);
		}
		catch (EOFException e)
		{
			return false;
		}
		byte[] body = new byte[ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN).getInt()];
		input.readFully(body);
		action = ByteBuffer.wrap(body).order(ByteOrder.LITTLE_ENDIAN).getShort();
		text = new String(body, 2, body.length - 2, StandardCharsets.UTF_16LE);
		received.add(action + ":" + text);
		return true;
	}

	/* Reads the next message, which must carry this action, and returns its text */
	public String expect(int expectedAction) throws IOException
	{
		if (!receive())
			throw new AssertionError("connection closed, expected action " + expectedAction);
		if (action != expectedAction)
			throw new AssertionError("expected action " + expectedAction + ", got " + action + ": " + text);
		return text;
	}

	@Override
	public void close() throws IOException
	{
		socket.close();
	}
}
