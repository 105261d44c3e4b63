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
	/** Keeps each command the hub hands it and answers it to module "ui", as SMMathEngineJava does. */
	static class CountingEngine extends ISMEventEngine
	{
		final BlockingQueue<ISEvent> commands = new LinkedBlockingQueue<ISEvent>();
		public void StartAction() {}
		public void StopAction() {}
		public ISEvent ProcessCommand(ISEvent in, ISEvent out) { commands.add(in); out.SetModule("ui"); return out; }

		/** Sends a command for module through the hub (this engine's wrapper). */
		void send(String module, String command)
		{
			CSEvent request = new CSEvent(ISEvent.SMEvtMessageType.COMMAND_MSG, module);
			request.SetCommand(command);
			EngineUtils().SendMessage(request);
		}
	}

	@Test
	public void listItemAfterAnEmptyItemKeepsItsValues()
	{
		CSEvent evt = new CSEvent(ISEvent.SMEvtMessageType.COMMAND_MSG, "ui");
		evt.SetString("ssid", "home");
		evt.SetListBegin();
		evt.SetString("bssid", "02:00:00:00:00:01");
		// the second item has nothing to carry
		evt.NextItem();
		evt.NextItem();
		evt.SetString("bssid", "02:00:00:00:00:03");
		assertEquals("02:00:00:00:00:03", evt.GetString("bssid"));
	}

	@Test
	public void hubHandsCommandsToJavaEnginesAndEndsResponses() throws Exception
	{
		SMEventJNIManager manager = SMEventJNIManager.getInstance("MNDProxy");
		assertTrue(manager.GetLinkedOK());
		manager.startManager();
		CountingEngine ui = new CountingEngine(), echo = new CountingEngine();
		try
		{
			assertEquals(SMEventJNIManager.JNIManagerError.SUCCESS, manager.AddEngine("ui", ui));
			assertEquals(SMEventJNIManager.JNIManagerError.SUCCESS, manager.AddEngine("echo", echo));
			assertEquals(SMEventJNIManager.JNIManagerError.ENGINE_NAME_NOT_UNIQUE, manager.AddEngine("ui", new CountingEngine()));

			// A command reaches the engine it names; its answer (to "ui") ends at the hub.
			ui.send("echo", "ping");
			ISEvent ping = echo.commands.poll(5, TimeUnit.SECONDS);
			assertEquals("ping", ping.GetCommand());
			assertEquals(ISEvent.SMEvtMessageType.COMMAND_MSG, ((CSEvent) ping).GetType());
			// A report an engine sends to a registered module ends there too.
			CSEvent report = new CSEvent(ISEvent.SMEvtMessageType.RESPONSE_MSG, "echo");
			report.SetCommand("kpinotify");
			ui.EngineUtils().SendMessage(report);
			assertEquals(null, echo.commands.poll(500, TimeUnit.MILLISECONDS));
			assertEquals(null, ui.commands.poll(100, TimeUnit.MILLISECONDS));

			// A stopped engine no longer gets commands.
			assertEquals(SMEventJNIManager.JNIManagerError.SUCCESS, manager.StopEngine("echo"));
			ui.send("echo", "ping");
			assertEquals(null, echo.commands.poll(500, TimeUnit.MILLISECONDS));
		}
		finally
		{
			manager.stopManager();
		}
	}
}
