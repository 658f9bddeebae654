package com.WelneRio;

import com.RoomDLL.RoomClient;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RoomEWNTest
{
	// gameType,hostName,hostKind,readMidBoard,restartTimes,initColor,initFirst(red),colorChangeMode,firstChangeMode,
	// setSecond,plySecondLimit,groupPly,BoardSize,PiecesNum,Players,BoardMode(1 random, 0 placed),RandomMode(random)
	private static final String ROOM_INFO = "EWN,Alice,1,0,%d,0,1,1,1,0,0,0,5,6,2,%d,0";
	private static final short InitialSetting = 0x16, InitialPosition = 0x17, InitialBoard = 0x18, GameStart = 0x19, Move = 0x1A,
			GameResult = 0x1C, GetBoardEndingRecord = 0x1D, GameFinish = 0x1E, Abort = 0x21;

	@Test
	void twoClientsThatAnswerAtOncePlayEachGameToItsEnd() throws Exception
	{
		int port = RoomClient.openRoom("com.WelneRio.RoomEWN", String.format(ROOM_INFO, 3, 1), "1,", "Alice:1:1", "Bob:1:2");
		for (List<String> messages : RoomClient.playAll(port, client -> play(client, false), client -> play(client, false)))
		{
			for (int gameCount = 1; gameCount <= 3; gameCount++)
			{
				int result = 0;
				while (!messages.get(result).startsWith(GameResult + ":"))
					result++;
				assertTrue(messages.get(result).matches(GameResult + ":" + gameCount + ",(ChessTotheCorner|NoMove),[12]"), messages.toString());
				assertTrue(messages.get(result - 1).matches(Move + ":[RB] \\d [A-E]\\d [A-E]\\d,.*,1,0,.*"));
				assertTrue(messages.get(result + 1).startsWith(GetBoardEndingRecord + ":* "));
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
			for (RoomClient client : List.of(alice, bob))
			{
				client.expect(InitialSetting);
				client.send(InitialSetting, "1");
			}
			assertEquals("R", alice.expect(InitialPosition));
			alice.send(InitialPosition, "R,A1 B1 C1 A2 B2 A3");
			assertEquals("B", bob.expect(InitialPosition));
			bob.send(InitialPosition, "B,E3 D4 E4 C5 D5 E5");
			for (RoomClient client : List.of(alice, bob))
			{
				client.expect(InitialBoard);
				client.send(InitialBoard, "1");
			}
			String gameStart = alice.expect(GameStart);
			bob.expect(GameStart);
			assertTrue(gameStart.matches("1,\\d,E3 D4 E4 C5 D5 E5 A1 B1 C1 A2 B2 A3"));  // red, Alice, moves first

			// each command's text is empty; the second is read and answered as the first
			for (int i = 0; i < 2; i++)
			{
				alice.send(Abort, "");
				assertEquals("0", alice.expect(Abort));
			}

			String[] field = gameStart.split(",");
			alice.send(Move, nextMove(5, "R", Integer.parseInt(field[1]), field[2]));
			alice.expect(Move);
			bob.expect(Move);

			bob.send(Abort, "");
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
		int port = RoomClient.openRoom("com.WelneRio.RoomEWN", "EWN,Alice,1,0,1,0,1,1,1,0,0,0,7,6,3,1,0", "1,",
				"Alice:1:1", "Bob:1:2", "Carol:1:3");
		List<String> bob = RoomClient.playAll(port, client -> play(client, true), client -> play(client, false),
				client -> play(client, false)).get(1);
		int first = 0;
		while (!bob.get(first).startsWith(Move + ":"))
			first++;
		assertTrue(bob.get(first).matches(Move + ":R \\d [A-G]\\d [A-G]\\d,1,2,.*"), bob.get(first));  // the bot's step for Alice
		assertTrue(bob.get(bob.size() - 3).matches(GameResult + ":1,(ChessTotheCorner|NoMove),[123]"), bob.toString());
		assertEquals(GameFinish + ":", bob.get(bob.size() - 1));
	}

	@Test
	void theDiePicksThePieceOrItsNearestLivingNeighbour()
	{
		RoomEWNJudgement judgement = new RoomEWNJudgement("0,0,0,5,6,2");
		// red 1 on A1, red 3 on C1, red 2 gone; blue 1 on E5
		int[] chessPosition = {0, 25, 0, 0, 0, 0, 0, 1, 0, 3, 0, 0, 0};
		int[][] chessBoard = board(5, chessPosition);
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
		assertEquals("", judgement.getJudgeResult("19 20", 1, 1, 0, "0", 0, 1000));                  // red 1 steps right
		assertEquals("ChessTotheCorner", judgement.getJudgeResult("20 25", 1, 2, 0, "0", 1000, 2000));
		assertEquals("IllegalAction", judgement.getJudgeResult("18 12", 2, 3, 0, "0", 2000, 3000));   // red 2 steps back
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
				boardSize = Integer.parseInt(field[0]);
				seat = Integer.parseInt(field[field.length - 2]);
				color = String.valueOf(field[field.length - 1].charAt(seat - 1));
			}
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
		RoomEWNJudgement judgement = new RoomEWNJudgement(String.format("0,0,0,%d,6,%d", boardSize, square.length / 6));
		int[] chessPosition = new int[square.length + 1];
		for (int i = 0; i < square.length; i++)
			chessPosition[i + 1] = judgement.EnPosToNumPos(square[i]);
		String[] move = judgement.move_generate(color, board(boardSize, chessPosition), chessPosition, die).split(" ");
		return move[0] + " " + move[1];
	}

	/* The board with each piece id on its square, -1 where none is */
	private static int[][] board(int boardSize, int[] chessPosition)
	{
		int[][] chessBoard = new int[boardSize][boardSize];
		for (int[] row : chessBoard)
			Arrays.fill(row, -1);
		for (int id = 1; id < chessPosition.length; id++)
			if (chessPosition[id] != 0)
				chessBoard[(chessPosition[id] - 1) / boardSize][(chessPosition[id] - 1) % boardSize] = id;
		return chessBoard;
	}
}
