/*
 * Times one step of a flow: the start instant is taken on construction and the end on close, and
 * toString(nextStart) renders a log line with epoch millis, duration, checkpoint value and the
 * accumulated message.
 */
package com.calvodex.dsp.casb.debugengine.tracker;

import java.time.Duration;
import java.time.Instant;

public class FlowCheckPoint
{
	private Tracker flowModule;
	private FlowCheckPoints checkPoint;
	private Instant start, end;
	private String msg;

	FlowCheckPoint( Tracker flowModule, FlowCheckPoints checkPoint, String msg )
	{
		this.flowModule = flowModule;
		this.checkPoint = checkPoint;
		this.start = Instant.now();
		// A null opening message leaves msg empty rather than null, so a later append never yields
		// the text null.
		this.msg = msg == null ? "" : "Start msg = " + msg;
	}

	Tracker flowModule()
	{
		return this.flowModule;
	}

	FlowCheckPoints checkPoint()
	{
		return this.checkPoint;
	}

	Instant start()
	{
		return this.start;
	}

	Instant end()
	{
		return this.end;
	}

	String msg()
	{
		return this.msg;
	}

	FlowCheckPoint close( String msg )
	{
		// Each call overwrites end and appends another close message, so a second close keeps only
		// the later end.
		this.end = Instant.now();
		if( msg != null )
		{
			msg = " <-> close msg = " + msg;
			this.msg += msg;
		}

		return this;
	}

	String toString( Instant nextStart )
	{
		StringBuilder logMsgBldr = new StringBuilder( "\n\t" );
		logMsgBldr.append( " :: " ).append( this.start().toEpochMilli() );
		if( this.end() != null )
		{
			logMsgBldr.append( " -> " ).append( this.end().toEpochMilli() );
			logMsgBldr.append( " :: " ).append( Duration.between( this.start(), this.end() ).toMillis() ).append( "ms" );
		}
		else
		{
			// Unclosed step: nextStart stands in for the end, e.g. start 1000 and nextStart 1250
			// print -> 1250 (auto) :: 250ms.
			logMsgBldr.append( " -> " ).append( nextStart.toEpochMilli() ).append( " (auto)" );
			logMsgBldr.append( " :: " ).append( Duration.between( this.start(), nextStart ).toMillis() ).append( "ms" );
		}
		logMsgBldr.append( " :: " ).append( this.checkPoint() );
		logMsgBldr.append( " :: " ).append( this.msg() );

		return logMsgBldr.toString();
	}
}
