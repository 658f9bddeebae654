/*
 * Tests the dark-chess room end to end: RoomClient opens a room and two scripted clients, Alice
 * and Bob, play through it while the tests check the messages each one receives. play drives one
 * client by the action number of each message. It answers board (22) and record (27) messages,
 * tracks whose turn it is, and sends the next script entry on its own turns. An entry starting
 * "32:" is held back and sent as an undo in place of a record answer. The remaining tests call
 * RoomCDCTable, RoomCDCJudgement and RoomCDC.getScore directly on small boards built by board.
 */
package com.EvteNia;

import com.RoomDLL.RoomClient;
import com.RoomDLL.RoomState;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RoomCDCTest
{
	// settings, max repetition 3, max no-capture/flip 60, win 3 draw 1 lose 0, every piece 1, bonus 0.5 up to 10
	private static final String ROOM_INFO = "CDC,Alice,1,0,%d,1,0,0,0,0,3,60,3,1,0,1,1,1,1,1,1,1,1,1,1,1,1,1,1,0.5,10";
	/**
	 * Counts K..P then k..p, 1,2,2,2,2,2,5 for each side: 16 a side and 32 in all, one for each
	 * face-down cell of STANDARD_BOARD.
	 */
	private static final String STANDARD_COUNTS = "1,2,2,2,2,2,5,1,2,2,2,2,2,5";
	/**
	 * The name, 32 face-down cells and the counts are followed by three fields. The last two are a
	 * step count and a time count, both 0 here, as the replayed board messages after an undo show.
	 */
	private static final String STANDARD_BOARD = "standard," + "8,".repeat(32) + STANDARD_COUNTS + ",2,0,0";
	// face-down C fixed at d8, black pawn at b2 and G at a1, every other square empty
	private static final String FIXED_CELLS = "0,0,0,6*,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,15*,0,0,2*,0,0,0";
	/**
	 * One G (index 1), one C (index 5) and one p (index 13) make 3, matching the three fixed
	 * face-down cells. FIXED_CELLS indexes these as i/4 for the rank from 8 down and i%4 for the
	 * file: cell 3 is d8, cell 25 is b2 and cell 28 is a1.
	 */
	private static final String FIXED_COUNTS = "0,1,0,0,0,1,0,0,0,0,0,0,0,1";

	@Test
	void twoClientsPlayEachBoardOfTheRoomToItsScoredResultAndUndoAGame() throws Exception
	{
		int port = RoomClient.openRoom("com.EvteNia.RoomCDC", String.format(ROOM_INFO, 2),
				"1,fixed," + FIXED_CELLS + "," + FIXED_COUNTS + ",2,0,0," + STANDARD_BOARD, "Alice:1", "Bob:1");
		List<List<String>> received = playBoth(port,
				List.of("25:a1", "24:a1-a2", "24:a2-b2", "32:3,0", "24:a2-b2", "25:a1"),
				List.of("25:b2", "25:d8", "25:d8", "29:"));

		List<String> alice = received.get(0);
		// The board message shows each fixed cell as a plain face-down 8.
		String hidden = FIXED_CELLS.replaceAll("\\d+\\*", "8");
		assertEquals("22:" + hidden + "," + FIXED_COUNTS + ",2,0,0," + hidden + "," + FIXED_COUNTS, alice.get(0));
		// A result reads game 1, NoMove, loser seat 2 and the two scores. Capturing b2 took
		// black's only piece.
		int result = alice.indexOf("26:1,NoMove,2,3.100000,0.000000");
		assertTrue(alice.get(result - 1).matches("24:a2-b2,0,5,2,\\d+,\\d+,1"), alice.toString());
		String record = alice.get(result + 1);
		assertTrue(record.contains("* - - - X\n") && record.contains("* 1. a1(G) b2(p)\n* 2. a1-a2 d8(C)\n* 3. a2-b2\n"), record);

		// the undo replays the game from its first 3 steps, and it is played to the same end
		int undo = alice.indexOf("32:1");
		// After "32:3,0" the board is sent again with 3 steps replayed and 4 time stamps, one more
		// than the steps.
		assertTrue(alice.get(undo + 1).startsWith("22:" + hidden + "," + FIXED_COUNTS + ",0,3,a1(G),b2(p),a1-a2,4,"));
		// The same result appears once before the undo and once after it, so the last one is
		// taken.
		result = alice.lastIndexOf("26:1,NoMove,2,3.100000,0.000000");
		assertTrue(result > undo);

		String standard = "8,".repeat(32) + STANDARD_COUNTS;
		// Two messages after game 1's final result (the record lies between) comes the standard
		// board for game 2.
		assertEquals("22:" + standard + ",2,0,0," + standard, alice.get(result + 2));
		List<String> end = List.of("26:2,Resign,2,3.000000,0.000000", "28:");
		for (List<String> messages : received)
		{
			assertEquals(end, List.of(messages.get(messages.size() - 3), messages.get(messages.size() - 1)));
			assertTrue(messages.get(messages.size() - 2).startsWith("27:standard\n"));
		}
		// The room writes a log whose file name starts with the two player names.
		try (Stream<Path> files = Files.walk(Path.of("JudgementCDCLog")))
		{
			assertTrue(files.anyMatch(file -> file.getFileName().toString().startsWith("Alice VS Bob (")));
		}
	}

	@Test
	void aDrawOfferIsRefusedAndAnAbortSentInTheSameWriteEndsTheGame() throws Exception
	{
		int port = RoomClient.openRoom("com.EvteNia.RoomCDC", String.format(ROOM_INFO, 1), "1," + STANDARD_BOARD, "Alice:1", "Bob:1");
		// Bob sends a draw offer and an abort in a single write right after Alice opens a1.
		List<String> bob = playBoth(port, List.of("25:a1"), List.of("30: 31:")).get(1);
		int abort = bob.indexOf("31:1");
		assertEquals("30:0", bob.get(abort - 1));  // a refused draw offer leaves the game going
		assertEquals("26:1,Abort,2,0.0,0.0", bob.get(abort + 1));
		assertTrue(bob.get(abort + 2).startsWith("27:"));
		assertEquals("28:", bob.get(abort + 3));
	}

	@Test
	void aResignSentAfterTheSendersOwnMoveLosesTheSendersGame() throws Exception
	{
		int port = RoomClient.openRoom("com.EvteNia.RoomCDC", String.format(ROOM_INFO, 1), "1," + STANDARD_BOARD, "Alice:1", "Bob:1");
		// Alice opens a1 and resigns in one write, and both clients see seat 1 lose.
		for (List<String> messages : playBoth(port, List.of("25:a1 29:"), List.of()))
			assertTrue(messages.contains("26:1,Resign,1,0.000000,3.000000"), messages.toString());
	}

	@Test
	void anUndoDuringTheLastGameIsReplayedBeforeTheRoomFinishes() throws Exception
	{
		// red R at a1, black r at d8, nothing face-down, red first
		String cells = "0,0,0,12," + "0,".repeat(24) + "4,0,0,0";
		String counts = "0,0,0,0,0,0,0,0,0,0,0,0,0,0";
		int port = RoomClient.openRoom("com.EvteNia.RoomCDC", String.format(ROOM_INFO, 1), "1,rooks," + cells + "," + counts + ",0,0,0",
				"Alice:1", "Bob:1");
		// On Bob's second turn the undo and the move d7-d6 go out in one write. After the undo is
		// accepted, the game is replayed from its first two steps once Alice resigns.
		List<String> bob = playBoth(port, List.of("24:a1-a2", "24:a2-a3", "29:", "29:"), List.of("24:d8-d7", "32:2,0 24:d7-d6")).get(1);
		int undo = bob.indexOf("32:1");
		int result = bob.indexOf("26:1,Resign,1,0.000000,3.000000");
		assertTrue(undo > 0 && result > undo, bob.toString());
		assertTrue(bob.get(result + 2).startsWith("22:" + cells + "," + counts + ",0,2,a1-a2,d8-d7,"), bob.get(result + 2));
		assertEquals(List.of("26:1,Resign,1,0.000000,3.000000", "28:"), List.of(bob.get(bob.size() - 3), bob.get(bob.size() - 1)));
	}

	@Test
	void aBoardThatDisagreesWithItsCountsIsRefused()
	{
		RoomCDCTable table = new RoomCDCTable();
		assertTrue(table.setChessBoardAndRemainEvteNiaCount("8,".repeat(32), STANDARD_COUNTS));
		// 31 face-down cells against counts totalling 32 fails the first check.
		assertFalse(table.setChessBoardAndRemainEvteNiaCount("0," + "8,".repeat(31), STANDARD_COUNTS));
		// Two squares fixed to K pass the face-down total, but only one K is counted.
		assertFalse(table.setChessBoardAndRemainEvteNiaCount("1*,1*," + "8,".repeat(30), STANDARD_COUNTS));
	}

	@Test
	void aFixedPieceOpensAsItsKindAndRandomOpensDrawWhatRemains()
	{
		RoomCDCTable table = new RoomCDCTable();
		// Cells a8 and b8 are face-down with no fixed kind, and c8 is fixed to k. The counts are K
		// 1 and k 2: three in all, matching the three face-down cells.
		assertTrue(table.setChessBoardAndRemainEvteNiaCount("8,8,9*," + "0,".repeat(29), "1,0,0,0,0,0,0,2,0,0,0,0,0,0"));
		assertEquals(8, table.getCustoBoardChessId(0, 0));
		assertEquals(9, table.getCustoBoardChessId(2, 0));
		table.openChessOnBoard(2, 0, table.openRetainChessId(2, 0));
		assertEquals(9, table.getChessBoard()[0][2]);

		// Once c8 is open, one K and one k are left free. Each draw removes what it opens, so both
		// are drawn in either order.
		Set<Integer> drawn = new HashSet<>();
		for (int x = 0; x < 2; x++)
		{
			int chessId = table.computeRandChessId("Alice", "Bob");
			drawn.add(chessId);
			table.openChessOnBoard(x, 0, chessId);
		}
		assertEquals(Set.of(1, 9), drawn);
		assertEquals(0, table.getAllRemainEvteNiaCount());
		assertEquals("0,0,0,0,0,0,0,0,0,0,0,0,0,0", table.getStrRemainEvteNiaCount());
		assertTrue(table.getStrChessBoard().matches("(1,9|9,1),9(,0){29}"));
	}

	@Test
	void piecesTakeOnlyTheRanksTheirLevelAllows()
	{
		RoomCDCJudgement judgement = newJudgement();
		// red G at a8 beside black k at b8 and black m at a7
		int[][] chessBoard = board(new int[][] {{0, 0, 2}, {1, 0, 9}, {0, 1, 11}});
		assertEquals("IllegalAction", judgement.getActionName(new int[] {0, 1}, new int[] {0, 0}, chessBoard, "Red"));
		assertEquals("CaptureChess", judgement.getActionName(new int[] {0, 0}, new int[] {0, 1}, chessBoard, "Red"));
		assertEquals("CaptureChess", judgement.getActionName(new int[] {1, 0}, new int[] {0, 0}, chessBoard, "Black"));
		assertEquals("IllegalAction", judgement.getActionName(new int[] {0, 1}, new int[] {0, 0}, chessBoard, "Black"));

		// red P beside black k: the pawn takes the king, the king not the pawn
		chessBoard = board(new int[][] {{0, 0, 7}, {1, 0, 9}});
		assertEquals("CaptureChess", judgement.getActionName(new int[] {0, 1}, new int[] {0, 0}, chessBoard, "Red"));
		assertEquals("IllegalAction", judgement.getActionName(new int[] {1, 0}, new int[] {0, 0}, chessBoard, "Black"));
	}

	@Test
	void theCannonJumpsOverExactlyOnePiece()
	{
		RoomCDCJudgement judgement = newJudgement();
		int[] x = {0, 0};
		// red C on a1, then black g, r, an empty a5 and black m up the file
		int[][] chessBoard = board(new int[][] {{0, 7, 6}, {0, 6, 10}, {0, 5, 12}, {0, 3, 11}});
		assertEquals("CaptureChess", judgement.getActionName(x, new int[] {7, 5}, chessBoard, "Red"));
		assertEquals("IllegalAction", judgement.getActionName(x, new int[] {7, 3}, chessBoard, "Red"));  // two between
		chessBoard[6][0] = 0;
		chessBoard[5][0] = 8;
		assertEquals("CaptureChess", judgement.getActionName(x, new int[] {7, 3}, chessBoard, "Red"));   // a face-down screen
		chessBoard[6][0] = 13;
		assertEquals("IllegalAction", judgement.getActionName(x, new int[] {7, 6}, chessBoard, "Red"));  // none between
	}

	@Test
	void drawsAndNoMoveEndTheGame()
	{
		RoomCDCJudgement judgement = newJudgement();
		int[] remain = new int[16];
		// Black p is on a8, red G on b8 and a7, and black k on d1.
		int[][] chessBoard = board(new int[][] {{0, 0, 15}, {1, 0, 2}, {0, 1, 2}, {3, 7, 9}});
		String[] stepArray = new String[13];
		// Here 60 reaches the no-capture/flip limit set by newJudgement.
		assertEquals("NoEatFlipDraw,1", judgement.moveChess(60, 1, stepArray, "Red", remain, chessBoard, 0));

		String[] cycle = {"d1-c1", "b7-b6", "c1-d1", "b6-b7"};
		for (int i = 1; i <= 12; i++)
			stepArray[i] = cycle[(i - 1) % 4];
		// The four-step cycle played three times meets the repetition limit of 3.
		assertEquals("PositionRepetitionDraw,3,4,2", judgement.moveChess(12, 12, stepArray, "Black", remain, chessBoard, 1));
		// One fewer in the first argument, with the same steps, gives no result.
		assertEquals("", judgement.moveChess(11, 12, stepArray, "Black", remain, chessBoard, 1));

		// black's pawn in the corner is hemmed in by two red G it cannot take; black's k can still move
		assertEquals("", judgement.moveChess(1, 1, stepArray, "Red", remain, chessBoard, 0));
		chessBoard[7][3] = 0;
		assertEquals("NoMove,2", judgement.moveChess(1, 1, stepArray, "Red", remain, chessBoard, 0));
		remain[8] = 1;
		assertEquals("", judgement.moveChess(1, 1, stepArray, "Red", remain, chessBoard, 0));  // an open is left
	}

	@Test
	void theScoreAddsAPieceBonusUpToItsLimit()
	{
		RoomCDC room = new RoomCDC(1, RoomState.roomState.Waiting, String.format(ROOM_INFO, 1), null);
		room.roomSetBoard("1," + STANDARD_BOARD, new StringBuilder());
		int[] twoAhead = {1, 1, 1, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0};
		// Two pieces ahead adds 0.1 to the winner's 3. In the three NoMove cases, "0" credits the
		// lead to seat 1 and "1" to seat 2.
		assertEquals("3.100000,0.000000", room.getScore("NoMove,2", "0", twoAhead));
		assertEquals("0.000000,3.100000", room.getScore("NoMove,1", "1", twoAhead));
		assertEquals("1.100000,1.000000", room.getScore("NoEatFlipDraw,1", "0", twoAhead));
		assertEquals("3.000000,0.000000", room.getScore("NoMove,2", "1", twoAhead));  // the loser gets no bonus
		int[] fifteenAhead = {1, 2, 2, 2, 2, 2, 5, 0, 0, 0, 0, 0, 0, 1};
		// Fifteen ahead adds only 0.5.
		assertEquals("3.500000,0.000000", room.getScore("TimeOut,2", "0", fifteenAhead));
	}

	/* Each seat plays its script on its turns and answers the room's other requests */
	private static List<List<String>> playBoth(int port, List<String> aliceScript, List<String> bobScript) throws Exception
	{
		return RoomClient.playAll(port, client -> play(client, aliceScript), client -> play(client, bobScript));
	}

	private static void play(RoomClient client, List<String> script) throws IOException
	{
		int seat = 0;
		int toMove = 0;
		int next = 0;
		while (client.receive())
		{
			String[] field = client.text.split(",");
			if (client.action == 22)
			{
				// Field 47 is the step count after the 32 cells, 14 counts and one more field.
				// With 0 steps seat 1 is to move, and after 3 replayed steps seat 2 is.
				toMove = Integer.parseInt(field[47]) % 2 + 1;
				client.send(22, "1");
			}
			else if (client.action == 27 && next < script.size() && script.get(next).startsWith("32:"))
				client.send(32, script.get(next++).substring(3));  // undo, instead of the answer
			else if (client.action == 27)
				client.send(27, "1");
			else if (client.action == 23)
				seat = Integer.parseInt(field[4]);
			else if (client.action == 24 || client.action == 25)
				toMove = field[6].equals("0") ? Integer.parseInt(field[3]) : 0;

			// Space-separated parts of an entry go out in one write. Action 30 is listed so a seat
			// whose draw offer was answered can go on.
			if (List.of(23, 24, 25, 30).contains(client.action) && toMove == seat && next < script.size())
				client.sendInOneWrite(script.get(next++).split(" "));
		}
	}

	private static RoomCDCJudgement newJudgement()
	{
		// The last two values match ROOM_INFO's repetition limit 3 and no-capture/flip limit 60,
		// which drawsAndNoMoveEndTheGame relies on.
		return new RoomCDCJudgement("0,0,0,3,60");
	}

	/* An empty board with {x, y, chess id} placed on it */
	private static int[][] board(int[][] pieces)
	{
		// The board is read [y][x] with 8 ranks and 4 files, as RoomCDCTable holds it.
		int[][] chessBoard = new int[8][4];
		for (int[] piece : pieces)
			chessBoard[piece[1]][piece[0]] = piece[2];
		return chessBoard;
	}
}
