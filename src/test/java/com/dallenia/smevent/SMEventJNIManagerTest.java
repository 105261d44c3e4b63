package com.dallenia.smevent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class SMEventJNIManagerTest
{
	/** Engine "ui": sends requests through the hub and keeps what the hub routes to it. */
	static class UiEngine extends ISMEventEngine
	{
		final BlockingQueue<ISEvent> answers = new LinkedBlockingQueue<ISEvent>();
		public void StartAction() {}
		public void StopAction() {}
		public ISEvent ProcessCommand(ISEvent in, ISEvent out) { answers.add(in); return null; }

		ISEvent ask(String module, String command, int val1, int val2, long waitMs) throws InterruptedException
		{
			CSEvent request = new CSEvent(ISEvent.SMEvtMessageType.COMMAND_MSG, module);
			request.SetCommand(command);
			request.SetInt("val1", val1);
			request.SetInt("val2", val2);
			EngineUtils().SendMessage(request);
			return answers.poll(waitMs, TimeUnit.MILLISECONDS);
		}
	}

	/** Answers every command with the response as it comes (its module unchanged). */
	static class CountingEngine extends ISMEventEngine
	{
		final java.util.concurrent.atomic.AtomicInteger commands = new java.util.concurrent.atomic.AtomicInteger();
		public void StartAction() {}
		public void StopAction() {}
		public ISEvent ProcessCommand(ISEvent in, ISEvent out) { commands.incrementAndGet(); return out; }
	}

	@Test
	public void mathEngineAnswersUiThroughTheHub() throws Exception
	{
		SMEventJNIManager manager = SMEventJNIManager.getInstance("MNDProxy");
		assertTrue(manager.GetLinkedOK());
		manager.startManager();
		UiEngine ui = new UiEngine();
		try
		{
			assertEquals(SMEventJNIManager.JNIManagerError.SUCCESS, manager.AddEngine("math", new SMMathEngineJava()));
			assertEquals(SMEventJNIManager.JNIManagerError.SUCCESS, manager.AddEngine("ui", ui));
			assertEquals(SMEventJNIManager.JNIManagerError.ENGINE_NAME_NOT_UNIQUE, manager.AddEngine("ui", new UiEngine()));

			ISEvent sum = ui.ask("math", "add", 7, 5, 5000);
			assertEquals(12, sum.GetInt("resultParam"));
			assertEquals("math", sum.GetSourcingModule());
			assertEquals(ISEvent.SMEvtMessageType.RESPONSE_MSG, ((CSEvent) sum).GetType());
			assertEquals(2, ui.ask("math", "s", 7, 5, 5000).GetInt("resultParam"));
			assertEquals("unrecognized command", ui.ask("math", "multiply", 7, 5, 5000).GetString("result"));

			// An engine's own answer, which keeps the command's module, ends at the hub.
			CountingEngine echo = new CountingEngine();
			assertEquals(SMEventJNIManager.JNIManagerError.SUCCESS, manager.AddEngine("echo", echo));
			ui.ask("echo", "ping", 0, 0, 500);
			assertEquals(1, echo.commands.get());

			// A stopped engine no longer gets events.
			assertEquals(SMEventJNIManager.JNIManagerError.SUCCESS, manager.StopEngine("math"));
			assertEquals(null, ui.ask("math", "add", 1, 1, 500));
		}
		finally
		{
			manager.stopManager();
		}
	}
}
