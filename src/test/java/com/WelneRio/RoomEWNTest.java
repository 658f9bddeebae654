/*
 * Tests an EWN dice-and-pieces room: end to end over sockets, and directly against
 * RoomEWNJudgement and JudgementEC. The tests that use play let every seat answer each request
 * with "1" and, on its turn, move the piece the die picks. nextMove finds that piece by rebuilding
 * a board from the room's list of piece squares. Other tests drive clients one message at a time
 * with expect and send, checking manual placement, aborts, resigns, players losing their last
 * piece, and timeouts. Clients are created in seat order because the host seats connections as
 * they arrive.
 */
package com.WelneRio;

import com.RoomDLL.RoomClient;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RoomEWNTest
{
	// gameType,hostName,hostKind,readMidBoard,restartTimes,initColor,initFirst(red),colorChangeMode,firstChangeMode,
	// setSecond,plySecondLimit,groupPly,BoardSize,PiecesNum,Players,BoardMode(1 random, 0 placed),RandomMode(random)
	private static final String ROOM_INFO = "EWN,Alice,1,0,%d,0,1,1,1,0,0,0,5,6,2,%d,0";
	/**
	 * The action values as the room frames them; joined to a String they print in decimal, for
	 * example GameResult + ":" is "28:".
	 */
	private static final short InitialSetting = 0x16, InitialPosition = 0x17, InitialBoard = 0x18, GameStart = 0x19, Move = 0x1A,
			GameResult = 0x1C, GetBoardEndingRecord = 0x1D, GameFinish = 0x1E, Abort = 0x21;

	@Test
	void twoClientsThatAnswerAtOncePlayEachGameToItsEnd() throws Exception
	{
		// Each player's third part (1, 2) is passed to addPlayer as its context.
		int port = RoomClient.openRoom("com.WelneRio.RoomEWN", String.format(ROOM_INFO, 3, 1), "1,", "Alice:1:1", "Bob:1:2");
		for (List<String> messages : RoomClient.playAll(port, client -> play(client, false), client -> play(client, false)))
		{
			for (int gameCount = 1; gameCount <= 3; gameCount++)
			{
				int result = 0;
				// Finds this game's result in what remains, with gameCount 1 to 3 expected in
				// order.
				while (!messages.get(result).startsWith(GameResult + ":"))
					result++;
				assertTrue(messages.get(result).matches(GameResult + ":" + gameCount + ",(ChessTotheCorner|NoMove),[12]"), messages.toString());
				assertTrue(messages.get(result - 1).matches(Move + ":[RB] \\d [A-E]\\d [A-E]\\d,.*,1,0,.*"));
				assertTrue(messages.get(result + 1).startsWith(GetBoardEndingRecord + ":* "));
				// The list is cut past the record so the next pass finds the next game's result.
				messages = messages.subList(result + 2, messages.size());
			}
			assertEquals(List.of(GameFinish + ":"), messages);
		}
		try (Stream<Path> files = Files.walk(Path.of("JudgementEWNLog")))
		{
			assertTrue(files.anyMatch(file -> file.getFileName().toString().startsWith("Alice VS Bob (")));
		}
	}

	@Test
	void placedPiecesStartTheGameAndEmptyAbortsAreRefusedUntilTheFirstMove() throws Exception
	{
		int port = RoomClient.openRoom("com.WelneRio.RoomEWN", String.format(ROOM_INFO, 1, 0), "1,", "Alice:1:1", "Bob:1:2");
		try (RoomClient alice = new RoomClient(port); RoomClient bob = new RoomClient(port))
		{
			// Each client reads its request and answers before the next client is read, so the
			// requests must come in seat order.
			answerEach(List.of(alice, bob), InitialSetting);
			assertEquals("R", alice.expect(InitialPosition));
			alice.send(InitialPosition, "R,A1 B1 C1 A2 B2 A3");
			assertEquals("B", bob.expect(InitialPosition));
			bob.send(InitialPosition, "B,E3 D4 E4 C5 D5 E5");
			answerEach(List.of(alice, bob), InitialBoard);
			String gameStart = alice.expect(GameStart);
			bob.expect(GameStart);
			// Blue's squares come before red's; field 1 is the die and field 2 the squares, and
			// nextMove uses both below.
			assertTrue(gameStart.matches("1,\\d,E3 D4 E4 C5 D5 E5 A1 B1 C1 A2 B2 A3"));  // red, Alice, moves first

			// each command's text is empty; the second is read and answered as the first
			for (int i = 0; i < 2; i++)
			{
				alice.send(Abort, "");
				assertEquals("0", alice.expect(Abort));
			}

			String[] field = gameStart.split(",");
			// Alice answers GameStart with one legal move for red, which unlocks Bob's abort
			// below.
			alice.send(Move, nextMove(5, "R", Integer.parseInt(field[1]), field[2]));
			alice.expect(Move);
			bob.expect(Move);

			bob.send(Abort, "");
			// After a move has been made, the abort is accepted with "1" and the result follows.
			assertEquals("1", bob.expect(Abort));
			for (RoomClient client : List.of(bob, alice))
			{
				assertEquals("1,Abort,2", client.expect(GameResult));
				client.expect(GetBoardEndingRecord);
				client.send(GetBoardEndingRecord, "1");
			}
			assertEquals("", alice.expect(GameFinish));
			assertEquals("", bob.expect(GameFinish));
		}
	}

	@Test
	void inAThreePlayerRoomAnIllegalMoveHandsThePlayerToTheRoomsBot() throws Exception
	{
		// A 7 x 7 board with three players; Alice's script sends the illegal "A1 A1" as her first
		// move.
		int port = RoomClient.openRoom("com.WelneRio.RoomEWN", "EWN,Alice,1,0,1,0,1,1,1,0,0,0,7,6,3,1,0", "1,",
				"Alice:1:1", "Bob:1:2", "Carol:1:3");
		List<String> bob = RoomClient.playAll(port, client -> play(client, true), client -> play(client, false),
				client -> play(client, false)).get(1);
		int first = 0;
		// Skips the requests and the game start to reach the first move Bob saw.
		while (!bob.get(first).startsWith(Move + ":"))
			first++;
		assertTrue(bob.get(first).matches(Move + ":R \\d [A-G]\\d [A-G]\\d,1,2,.*"), bob.get(first));  // the bot's step for Alice
		// The result is third from the end, before the record and GameFinish.
		assertTrue(bob.get(bob.size() - 3).matches(GameResult + ":1,(ChessTotheCorner|NoMove),[123]"), bob.toString());
		assertEquals(GameFinish + ":", bob.get(bob.size() - 1));
	}

	@Test
	void aPlayerWhoLosesTheLastPieceLeavesTheTurnOrderAndTheLastLeftWins() throws Exception
	{
		// one piece each: red B2, blue C3 and yellow D4 after the board's steps, red to move with die 1
		int port = RoomClient.openRoom("com.WelneRio.RoomEWN", "EWN,Alice,1,1,1,0,1,1,1,0,0,0,5,1,3,1,0",
				"1,elim,5,1,RBY,D4,A1,E3,3,R 1 A1 B2,B 1 D4 C3,Y 1 E3 D4,4,1000,2000,3000,4000", "Alice:1:1", "Bob:1:2", "Carol:1:3");
		// The clients must connect in seat order, since the host seats connections as they arrive.
		try (RoomClient alice = new RoomClient(port); RoomClient bob = new RoomClient(port); RoomClient carol = new RoomClient(port))
		{
			List<RoomClient> clients = List.of(alice, bob, carol);
			answerEach(clients, InitialSetting);
			answerEach(clients, InitialBoard);
			for (RoomClient client : clients)
				assertTrue(client.expect(GameStart).startsWith("1,1,"));
			alice.send(Move, "B2 C3");  // takes blue's last piece: yellow is next
			for (RoomClient client : clients)
				assertTrue(client.expect(Move).startsWith("R 1 B2 C3,4,3,"), client.text);
			carol.send(Move, "D4 C4");
			// Bob is skipped again: after yellow comes red.
			for (RoomClient client : clients)
				assertTrue(client.expect(Move).startsWith("Y 1 D4 C4,5,1,"), client.text);
			alice.send(Move, "C3 C4");  // takes yellow's last piece
			for (RoomClient client : clients)
			{
				client.expect(Move);
				// Each client first gets the capturing move and then the result.
				assertEquals("1,NoMove,1", client.expect(GameResult));
			}
			answerEach(clients, GetBoardEndingRecord);
			for (RoomClient client : clients)
				client.expect(GameFinish);
		}
	}

	@Test
	void yellowAndGreenPlaceTheirPiecesInTheirOwnCorners() throws Exception
	{
		int port = RoomClient.openRoom("com.WelneRio.RoomEWN", "EWN,Alice,1,0,1,0,1,1,1,0,0,0,7,6,4,0,0", "1,",
				"Alice:1:1", "Bob:1:2", "Carol:1:3", "Dave:1:4");
		// Each colour's six starting squares, in its own corner of the 7 x 7 board.
		Map<String, String> corner = Map.of("R", "A1 B1 C1 A2 B2 A3", "B", "G7 F7 E7 G6 F6 G5", "Y", "G1 F1 E1 G2 F2 G3", "G", "A7 B7 C7 A6 B6 A5");
		try (RoomClient alice = new RoomClient(port); RoomClient bob = new RoomClient(port); RoomClient carol = new RoomClient(port);
				RoomClient dave = new RoomClient(port))
		{
			List<RoomClient> clients = List.of(alice, bob, carol, dave);
			answerEach(clients, InitialSetting);
			for (RoomClient client : clients)
			{
				// The InitialPosition request's text is the colour to place, and it is sent back
				// with the squares.
				String color = client.expect(InitialPosition);
				client.send(InitialPosition, color + "," + corner.get(color));
			}
			answerEach(clients, InitialBoard);
			for (RoomClient client : clients)
				client.expect(GameStart);
			// 0x1F has no named constant here; it is sent with empty text.
			alice.send(0x1F, "");  // red, to move, resigns
			for (RoomClient client : clients)
				client.expect(GameResult);
			answerEach(clients, GetBoardEndingRecord);
			for (RoomClient client : clients)
				client.expect(GameFinish);
		}
	}

	@Test
	void aMidGameBoardsStepsAreRecordedOnceAndAResignNamesTheWinner() throws Exception
	{
		// blue 1 (0) is already taken
		int port = RoomClient.openRoom("com.WelneRio.RoomEWN", "EWN,Alice,1,1,1,0,1,1,1,0,0,0,5,6,2,1,0",
				"1,mid,5,6,RB,0,D5,C5,E4,D4,E3,A1,B1,C1,A2,B2,A3,3,R 3 C1 D2,B 6 E3 D2,R 3 A2 B3,4,1000,2000,3000,4000", "Alice:1:1", "Bob:1:2");
		try (RoomClient alice = new RoomClient(port); RoomClient bob = new RoomClient(port))
		{
			List<RoomClient> clients = List.of(alice, bob);
			answerEach(clients, InitialSetting);
			answerEach(clients, InitialBoard);
			for (RoomClient client : clients)
				assertTrue(client.expect(GameStart).startsWith("2,"));
			bob.send(0x1F, "");
			for (RoomClient client : clients)
			{
				assertEquals("1,Resign,1", client.expect(GameResult));
				String record = client.expect(GetBoardEndingRecord);
				// The mid-game board's three steps each appear once in the record, with the time
				// line all zeros.
				assertTrue(record.contains("* order RB\n* board 5 6\n* time 0 0 0\n"), record);
				assertTrue(record.contains("* 1. R 3 C1 D2\n* 2. B 6 E3 D2\n* 3. R 3 A2 B3\n* Resign Alice wins\n"), record);
				client.send(GetBoardEndingRecord, "1");
			}
			for (RoomClient client : clients)
				client.expect(GameFinish);
		}
	}

	@Test
	void aResignFromThePlayerNotOnTurnNamesThePlayerOnTurnTheWinner() throws Exception
	{
		int port = RoomClient.openRoom("com.WelneRio.RoomEWN", String.format(ROOM_INFO, 1, 1), "1,", "Alice:1:1", "Bob:1:2");
		try (RoomClient alice = new RoomClient(port); RoomClient bob = new RoomClient(port))
		{
			List<RoomClient> clients = List.of(alice, bob);
			answerEach(clients, InitialSetting);
			answerEach(clients, InitialBoard);
			for (RoomClient client : clients)
				assertTrue(client.expect(GameStart).startsWith("1,"));  // red, Alice, moves first
			// Bob is not on turn, yet the result still names seat 1, the player on turn.
			bob.send(0x1F, "");
			for (RoomClient client : clients)
				assertEquals("1,Resign,1", client.expect(GameResult));
			answerEach(clients, GetBoardEndingRecord);
			for (RoomClient client : clients)
				client.expect(GameFinish);
		}
	}

	@Test
	void aMoveSentAfterTheClockRunsOutLosesOnTime() throws Exception
	{
		// setSecond 2
		int port = RoomClient.openRoom("com.WelneRio.RoomEWN", "EWN,Alice,1,0,1,0,1,1,1,2,0,0,5,6,2,1,0", "1,", "Alice:1:1", "Bob:1:2");
		try (RoomClient alice = new RoomClient(port); RoomClient bob = new RoomClient(port))
		{
			List<RoomClient> clients = List.of(alice, bob);
			answerEach(clients, InitialSetting);
			answerEach(clients, InitialBoard);
			String[] field = alice.expect(GameStart).split(",");
			bob.expect(GameStart);
			alice.send(Move, nextMove(5, "R", Integer.parseInt(field[1]), field[2]));
			alice.expect(Move);
			field = bob.expect(Move).split(",");
			// Move field 6 is the next die and field 7 the piece squares, the same fields play
			// reads.
			bob.send(Move, nextMove(5, "B", Integer.parseInt(field[6]), field[7]));
			field = alice.expect(Move).split(",");
			bob.expect(Move);

			// 2050 ms is just past the 2-second limit.
			Thread.sleep(2050);
			long sent = System.currentTimeMillis();
			alice.send(Move, nextMove(5, "R", Integer.parseInt(field[6]), field[7]));
			for (RoomClient client : clients)
			{
				while (client.receive() && client.action != GameResult);
				assertEquals("1,TimeOut,2", client.text);  // Bob wins
			}
			// The timeout is judged from the late move itself, within a second of sending it.
			assertTrue(System.currentTimeMillis() - sent < 1000);
			answerEach(clients, GetBoardEndingRecord);
			for (RoomClient client : clients)
				client.expect(GameFinish);
		}
	}

	@Test
	void theDiePicksThePieceOrItsNearestLivingNeighbour()
	{
		RoomEWNJudgement judgement = new RoomEWNJudgement("0,0,0,5,6,2");
		// red 1 on A1, red 3 on C1, red 2 gone; blue 1 on E5
		int[] chessPosition = {0, 25, 0, 0, 0, 0, 0, 1, 0, 3, 0, 0, 0};
		int[][] chessBoard = board(5, chessPosition);
		// Square 7 is row 1, column 1, that is B2.
		assertEquals("", judgement.getActionName(1, 7, 1, chessBoard, chessPosition, "R"));                // die 1: A1-B2
		assertEquals("IllegalAction", judgement.getActionName(3, 9, 1, chessBoard, chessPosition, "R"));   // not the die's
		assertEquals("", judgement.getActionName(3, 4, 2, chessBoard, chessPosition, "R"));                // 2 gone: 3 above
		assertEquals("", judgement.getActionName(1, 6, 2, chessBoard, chessPosition, "R"));                // or 1 below
		assertEquals("IllegalAction", judgement.getActionName(3, 2, 3, chessBoard, chessPosition, "R"));   // red never goes left
		assertEquals("", judgement.getActionName(25, 19, 1, chessBoard, chessPosition, "B"));              // blue goes up-left
	}

	@Test
	void reachingTheCornerOrTakingTheLastPieceEndsTheGame()
	{
		RoomEWNJudgement judgement = new RoomEWNJudgement("0,0,0,5,6,2");
		int[] chessPosition = {0, 13, 0, 0, 0, 0, 0, 25, 0, 0, 0, 0, 0};
		// Red 1 (id 7) stands on 25, E5, which is red's corner.
		assertEquals("ChessTotheCorner,1", judgement.moveChess(chessPosition, "RB", '0', 0, "R", -1)[1]);

		chessPosition = new int[] {0, 0, 0, 0, 0, 0, 0, 13, 0, 0, 0, 0, 0};  // red took blue's last piece
		Object[] objects = judgement.moveChess(chessPosition, "RB", 'B', 0, "R", -1);
		assertEquals(1, objects[0]);
		assertEquals("NoMove,1", objects[1]);
	}

	@Test
	void judgementECJudgesEachStep()
	{
		JudgementEC judgement = new JudgementEC("0,0,0,5,6,0");
		// colour "1" (pieces 1-6) heads for square 1, colour "0" (pieces 7-12) for square 25
		judgement.setInitChessBoardAndChessPosition("2,3,4,5,8,9,19,18,17,16,12,11");
		// Square 19 to 20 is one column to the right on the same row.
		assertEquals("", judgement.getJudgeResult("19 20", 1, 1, 0, "0", 0, 1000));                  // red 1 steps right
		// 25 is this colour's target square.
		assertEquals("ChessTotheCorner", judgement.getJudgeResult("20 25", 1, 2, 0, "0", 1000, 2000));
		assertEquals("IllegalAction", judgement.getJudgeResult("18 12", 2, 3, 0, "0", 2000, 3000));   // red 2 steps back
		assertEquals("IllegalAction", judgement.getJudgeResult("2 1", 2, 4, 1, "1", 3000, 4000));     // blue 2 is alive: not blue 1
	}

	/* Each client reads the request and answers "1" */
	private static void answerEach(List<RoomClient> clients, short action) throws IOException
	{
		// Each client reads and answers in turn, so the room must ask them in list order.
		for (RoomClient client : clients)
		{
			client.expect(action);
			client.send(action, "1");
		}
	}

	/* Answers every request at once and moves the die's piece toward its corner on its turn; isIllegalFirst makes the first move an illegal one */
	private static void play(RoomClient client, boolean isIllegalFirst) throws IOException
	{
		int seat = 0;
		int boardSize = 0;
		String color = "";
		while (client.receive())
		{
			String[] field = client.text.split(",");
			if (client.action == InitialSetting)
			{
				// Field 0 is the board size, the second-to-last field is the seat, and the last is
				// the colour order; for example, seat 2 with "RB" gives "B".
				boardSize = Integer.parseInt(field[0]);
				seat = Integer.parseInt(field[field.length - 2]);
				color = String.valueOf(field[field.length - 1].charAt(seat - 1));
			}
			// These three requests need only the acknowledgement "1".
			if (client.action == InitialSetting || client.action == InitialBoard || client.action == GetBoardEndingRecord)
				client.send(client.action, "1");
			else if (client.action == GameStart && Integer.parseInt(field[0]) == seat)
				client.send(Move, isIllegalFirst ? "A1 A1" : nextMove(boardSize, color, Integer.parseInt(field[1]), field[2]));
			else if (client.action == Move && field[5].equals("0") && Integer.parseInt(field[2]) == seat)
				client.send(Move, nextMove(boardSize, color, Integer.parseInt(field[6]), field[7]));
		}
	}

	/* "A1 B2" for color's piece that the die picks, from the room's piece squares ("A1 B2 0 ...") */
	private static String nextMove(int boardSize, String color, int die, String strChessPosition)
	{
		String[] square = strChessPosition.split(" ");
		// The last number is the square count divided by six, for example 18 squares gives 3.
		RoomEWNJudgement judgement = new RoomEWNJudgement(String.format("0,0,0,%d,6,%d", boardSize, square.length / 6));
		// Index 0 stays unused, so square i is the piece with id i + 1, matching the ids that
		// board expects.
		int[] chessPosition = new int[square.length + 1];
		for (int i = 0; i < square.length; i++)
			chessPosition[i + 1] = judgement.EnPosToNumPos(square[i]);
		String[] move = judgement.move_generate(color, board(boardSize, chessPosition), chessPosition, die).split(" ");
		// move_generate's text starts with the from and to squares, which are all the room takes.
		return move[0] + " " + move[1];
	}

	/* The board with each piece id on its square, -1 where none is */
	private static int[][] board(int boardSize, int[] chessPosition)
	{
		// The board is rows by columns, with row (square - 1) / size and column (square - 1) %
		// size.
		int[][] chessBoard = new int[boardSize][boardSize];
		for (int[] row : chessBoard)
			Arrays.fill(row, -1);
		for (int id = 1; id < chessPosition.length; id++)
			if (chessPosition[id] != 0)
				chessBoard[(chessPosition[id] - 1) / boardSize][(chessPosition[id] - 1) % boardSize] = id;
		return chessBoard;
	}
}
