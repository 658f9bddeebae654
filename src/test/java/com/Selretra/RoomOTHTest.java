/*
 * Tests a disc-turning board room (game type "OTH") in two ways. In the first, scripted clients
 * play each other through RoomClient.openRoom and playAll, and the tests check each seat's list of
 * "action:text" messages. In the second, the tests call RoomOTHJudgement and RoomOTHMidBoard
 * directly. The scripted player, play, keeps its own judgement in step with the room's messages,
 * so that firstLegalSquare can choose its answer. playBoth can make the side to move send raw
 * messages instead of its move at one chosen step count. Squares are numbered row * 8 + column
 * through toPos.
 */
package com.Selretra;

import com.RoomDLL.RoomClient;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RoomOTHTest
{
	// gameType,hostName,hostKind,readMidBoard,restartTimes,takeColor,changeFirst,setSecond,plySecondLimit,groupPly
	private static final String DEFAULT_ROOM = "OTH,Alice,1,0,1,1,0,0,0,0";
	/**
	 * The first eight steps leave the score at 9,3, and f4 then turns every white disc.
	 */
	private static final String SHORT_GAME = "d3 c3 b3 d2 e1 d6 d7 e3 f4";

	@Test
	void twoClientsPlayWholeGamesOnTheDefaultBoardSwappingColoursAndAThirdIsRefused() throws Exception
	{
		// two games, changeFirst 1
		int port = RoomClient.openRoom("com.Selretra.RoomOTH", "OTH,Alice,1,0,2,1,1,0,0,0", "1,", "Alice:1", "Bob:1", "Carol:1");
		// A step count parsed from the room is never -1, so neither seat sends injected messages.
		List<List<String>> received = playBoth(port, -1);
		// The host still accepts this third connection, but addPlayer refuses it and the socket is
		// closed, so Carol's first read meets end of stream.
		try (RoomClient carol = new RoomClient(port))
		{
			assertFalse(carol.receive());
		}

		// Both seats' lists must show the same two games, and each game is cut off after its
		// result and its record.
		for (List<String> messages : received)
		{
			for (String players : List.of("Alice,1,Bob,1,", "Bob,1,Alice,1,"))
			{
				assertEquals("22:0,0,2,2", messages.get(0));
				assertTrue(messages.get(1).startsWith("23:" + players), messages.get(1));
				int result = indexOf(messages, "26:");
				assertTrue(messages.get(result).matches("26:[12],NoMove(Draw)?,[12]"), messages.get(result));
				assertTrue(messages.get(result + 1).startsWith("27:* "));
				assertTrue(messages.get(result + 1).contains("* board 8\n"));
				// The list is cut past the record so the next pass sees the next game's opening
				// first.
				messages = messages.subList(result + 2, messages.size());
			}
			// After both games, all that is left is the closing 28 message, whose text is empty.
			assertEquals(List.of("28:"), messages);
		}
		// Files.walk throws if this directory is missing under the working directory.
		try (Stream<Path> files = Files.walk(Path.of("JudgementOTHLog")))
		{
			assertTrue(files.anyMatch(file -> file.getFileName().toString().startsWith("Alice VS Bob (")));
		}
	}

	@Test
	void twoClientsPlayOnFromAMidGameBoard() throws Exception
	{
		// readMidBoard is 1, so the board text gives four steps and five times (one more time than
		// steps).
		int port = RoomClient.openRoom("com.Selretra.RoomOTH", "OTH,Alice,1,1,1,1,0,0,0,0",
				"1,mid,4,d3,c3,b3,d2,5,1000,2000,3000,4000,5000", "Alice:1", "Bob:1");
		for (List<String> messages : playBoth(port, -1))
		{
			// play parses field 0 as four steps and replays d3 to d2, so toMove is 4 % 2 + 1 = 1.
			assertEquals("22:4,d3,c3,b3,d2,5,1000,2000,3000,4000,5000,4,4", messages.get(0));
			// Message 1 is the seat message, so message 2 is the first move played on from the
			// mid-game board.
			assertTrue(messages.get(2).startsWith("24:"), messages.get(2));
			assertTrue(messages.get(indexOf(messages, "26:1,")).matches("26:1,NoMove(Draw)?,[12]"));
			assertEquals("28:", messages.get(messages.size() - 1));
		}
	}

	@Test
	void aRecordLibraryRequestIsAnsweredAndAnAbortSentInTheSameWriteEndsTheGame() throws Exception
	{
		// At step count 1 white is to move, so the second seat sends 30 and 31, each with empty
		// text, in one write.
		int port = RoomClient.openRoom("com.Selretra.RoomOTH", DEFAULT_ROOM, "1,", "Alice:1", "Bob:1");
		List<String> white = playBoth(port, 1, "30:", "31:").get(1);
		int abort = indexOf(white, "31:");
		// The room answers 30 with "0" and 31 with "1", and then sends the abort result.
		assertEquals(List.of("30:0", "31:1", "26:1,Abort,2"), white.subList(abort - 1, abort + 2));
		assertTrue(white.get(abort + 2).startsWith("27:"));
		assertEquals("28:", white.get(abort + 3));
	}

	@Test
	void aResignAfterTheSendersMoveIsTheSendersAndAnUndoReplaysTheFirstSteps() throws Exception
	{
		// At step count 0 black is to move and sends its own move d3, then 32 and 29, all in one
		// write.
		int port = RoomClient.openRoom("com.Selretra.RoomOTH", DEFAULT_ROOM, "1,", "Alice:1", "Bob:1");
		List<String> black = playBoth(port, 0, "24:d3", "32:1", "29:").get(0);
		int result = indexOf(black, "26:");
		assertEquals(List.of("32:1", "26:1,Resign,1"), black.subList(result - 1, result + 1));
		// The result was followed by a new game that starts from one replayed step.
		assertTrue(black.get(result + 2).startsWith("22:1,d3,2,"), black.toString());  // the undo's game, from its first step
		assertTrue(black.get(black.size() - 3).matches("26:1,NoMove(Draw)?,[12]"), black.toString());  // played to its end
		assertEquals("28:", black.get(black.size() - 1));
	}

	@Test
	void theBoardOpensWithFourDiscsAndAcceptsOnlyBracketingSquares()
	{
		RoomOTHJudgement judgement = newJudgement();
		assertEquals("2,2", judgement.getStrScore());
		assertEquals("MoveChess", judgement.getActionName(toPos("d3")));
		// toPos("d4") is 3 * 8 + 3 = 27, one of the four opening discs.
		assertEquals("IllegalAction", judgement.getActionName(toPos("d4")));  // occupied
		assertEquals("IllegalAction", judgement.getActionName(toPos("c3")));  // brackets nothing
		// A pass (-1) is refused while the side has a legal square.
		assertEquals("IllegalAction", judgement.getActionName(-1));
	}

	@Test
	void aMoveTurnsEveryBracketedLineAndAWipeOutEndsTheGame()
	{
		RoomOTHJudgement judgement = newJudgement();
		String[] steps = SHORT_GAME.split(" ");
		for (int i = 0; i < steps.length - 1; i++)
		{
			// GenAllMove places the disc and turns the lines; moveChess with side i % 2 answers ""
			// while play goes on.
			judgement.GenAllMove(toPos(steps[i]));
			assertEquals("", judgement.moveChess(i % 2));
		}
		assertEquals("9,3", judgement.getStrScore());
		// 9 + 1 + 3 = 13 and 3 - 3 = 0.
		judgement.GenAllMove(toPos("f4"));  // turns three lines at once: 1 + 3 discs
		assertEquals("13,0", judgement.getStrScore());
		assertEquals("NoMove,2", judgement.moveChess(0));
	}

	@Test
	void aSideWithNoMovePassesAndASideWithAMoveMayNot()
	{
		RoomOTHJudgement judgement = newJudgement();
		judgement.GenAllMove(-1);
		// Black has moves at the opening, so its pass comes back as IllegalAction.
		assertEquals("IllegalAction,--,1", judgement.moveChess(0));

		judgement = newJudgement();
		String[] steps = ("f5 d6 c5 f4 e7 b5 a5 c6 d7 b7 b6 g5 a8 a7 c7 f8 f3 f2 a6 d8 h5 h6 h7 a4 a3 c8 g3 h2 e6 f6 "
				+ "g4 h4 f1 e3 d2 d3 e8 g6 c2 h8 f7 e1 c4 b4 d1 c3 b3 b1 h3 e2 b8 b2 g1 g2 h1 g7").split(" ");
		for (int i = 0; i < steps.length; i++)
		{
			judgement.GenAllMove(toPos(steps[i]));
			assertEquals("", judgement.moveChess(i % 2));
		}
		judgement.GenAllMove(toPos("g8"));  // white's move leaves black with none
		assertEquals("Pass", judgement.moveChess(1));
		// After the "Pass" answer, black's -1 is accepted.
		judgement.GenAllMove(-1);
		assertEquals("", judgement.moveChess(0));
	}

	@Test
	void equalDiscsAtTheEndAreADraw()
	{
		RoomOTHJudgement judgement = newJudgement();
		String[] steps = ("c4 c3 e6 f4 e3 d6 g5 g3 c6 d2 c1 d7 c5 f7 e7 f5 c7 b5 a4 b3 f6 f2 h2 e8 d3 a5 g1 g4 g8 f8 "
				+ "a2 e2 a6 h5 c2 b2 d8 b7 b8 b6 b4 f3 c8 a3 g6 a8 a7 g2 h1 a1 d1 h3 b1 h8 h4 g7 e1 f1 h7 h6").split(" ");
		String result = "";
		for (int i = 0; i < steps.length; i++)
		{
			judgement.GenAllMove(toPos(steps[i]));
			result = judgement.moveChess(i % 2);
		}
		assertEquals("32,32", judgement.getStrScore());
		assertEquals("NoMoveDraw,2", result);
	}

	@Test
	void aSideOverItsTimeLosesAndEachGroupOfPliesResetsTheClock()
	{
		RoomOTHJudgement judgement = new RoomOTHJudgement("10,5,2");
		// At 15000 ms there is no timeout; at 15001 on the second side's call there is one.
		assertArrayEquals(new Object[] {"", 15000L, 1}, judgement.checkTimeOut(15000, 0, 0));
		assertArrayEquals(new Object[] {"", 10000L, 0}, judgement.checkTimeOut(12000, 1, 0));  // the group's second ply
		assertArrayEquals(new Object[] {"TimeOut,2", 10000L, 0}, judgement.checkTimeOut(15001, 1, 1));
		// With "0,0,0" no time is ever over, even at 99999 ms.
		assertArrayEquals(new Object[] {"", 99999L, 0}, new RoomOTHJudgement("0,0,0").checkTimeOut(99999, 0, 0));
	}

	@Test
	void aMidBoardNeedsOneMoreTimeThanSteps()
	{
		// Two steps need three times, but only two are given.
		assertEquals("moveLength and timeLength does not match",
				new RoomOTHMidBoard().setInitialInformation("mid,2,f5,d6,2,1000,2000"));
	}

	/* Both seats play their first legal square; the first time the step count is atStep, the player to move sends the messages instead, in one write */
	private static List<List<String>> playBoth(int port, int atStep, String... messages) throws Exception
	{
		// Both seats run the same script; the seat that is to move when the count reaches atStep
		// is the one that injects.
		return RoomClient.playAll(port, client -> play(client, atStep, messages), client -> play(client, atStep, messages));
	}

	private static void play(RoomClient client, int atStep, String[] messages) throws IOException
	{
		// With "0,0,0" this copy has no clock and only tracks the board for firstLegalSquare.
		RoomOTHJudgement judgement = new RoomOTHJudgement("0,0,0");
		int seat = 0;
		int toMove = 0;
		int stepCount = 0;
		while (client.receive())
		{
			String[] field = client.text.split(",");
			if (client.action == 22)
			{
				// A game opening (also the one after an undo) resets the board and replays its
				// steps: 0 steps gives toMove 1, and 1 step gives 2.
				judgement.Init();
				stepCount = Integer.parseInt(field[0]);
				for (int i = 1; i <= stepCount; i++)
					judgement.GenAllMove(toPos(field[i]));
				toMove = stepCount % 2 + 1;
				client.send(22, "1");
			}
			else if (client.action == 23)
				seat = Integer.parseInt(field[4]);
			else if (client.action == 24)
			{
				judgement.GenAllMove(toPos(field[0]));
				stepCount = Integer.parseInt(field[1]);
				// toMove 0 matches no seat, so neither client answers this message.
				toMove = field[5].equals("0") ? Integer.parseInt(field[2]) : 0;  // 3: the other side passes
			}
			else if (client.action == 27)
				client.send(27, "1");

			// The client moves only after the seat message or a move. On the seat message,
			// stepCount still holds the opening's count.
			if ((client.action == 23 || client.action == 24) && toMove == seat)
			{
				if (stepCount == atStep)
				{
					client.sendInOneWrite(messages);
					// Resetting atStep keeps the injection to one time, even when an undo replays
					// the same step count.
					atStep = -1;
				}
				else
					client.send(24, firstLegalSquare(judgement));
			}
		}
	}

	private static RoomOTHJudgement newJudgement()
	{
		RoomOTHJudgement judgement = new RoomOTHJudgement("0,0,0");
		// Init is needed before use; it lays out the four opening discs and gives the score 2,2.
		judgement.Init();
		return judgement;
	}

	private static String firstLegalSquare(RoomOTHJudgement judgement)
	{
		int pos = 0;
		// Squares are tried from 0 upward, so the lowest legal index wins.
		while (!judgement.getActionName(pos).equals("MoveChess"))
			pos++;
		// For example, pos 19 gives 'a' + 3 and '1' + 2, which is "d3".
		return "" + (char) ('a' + pos % 8) + (char) ('1' + pos / 8);
	}

	private static int toPos(String step)
	{
		// For example, "d3" gives (3 - 1) * 8 + 3 = 19, and "--" is a pass.
		return step.equals("--") ? -1 : (step.charAt(1) - '1') * 8 + (step.charAt(0) - 'a');
	}

	private static int indexOf(List<String> messages, String prefix)
	{
		for (int i = 0; i < messages.size(); i++)
			if (messages.get(i).startsWith(prefix))
				return i;
		// The failure message includes the whole list to show what arrived instead.
		throw new AssertionError("no " + prefix + " in " + messages);
	}
}
