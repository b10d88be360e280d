/*
 * Collects the checkpoints of one flow id in creation order and renders them as one log entry.
 * Tracker creates a record, adds checkpoints through checkPoint, closes them by value or by
 * instance, and calls closeRecord before log, because toString needs end for the total time and
 * for the last step's fallback end.
 */
package com.calvodex.dsp.casb.debugengine.tracker;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FlowRecord
{
	private String id;
	private Tracker flowModule;
	private List<FlowCheckPoint> dataList;
	private Instant start, end;

	FlowRecord( Tracker flowModule, String id, String msg )
	{
		this.flowModule = flowModule;
		this.id = id;
		this.start = Instant.now();
		this.dataList = new ArrayList<>();
	}

	public final String id()
	{
		return this.id;
	}

	FlowCheckPoint checkPoint( Tracker flowModule, FlowCheckPoints checkPoint, String msg )
	{
		FlowCheckPoint data = new FlowCheckPoint( flowModule, checkPoint, msg );
		this.dataList.add( data );
		return data;
	}

	FlowCheckPoint getLastCheckPoint( FlowCheckPoints checkPoint )
	{
		// Scans backwards so the most recent checkpoint with this value is found; earlier ones
		// with the same value stay untouched, and null comes back when none matches.
		for( int i = this.dataList.size() - 1; 0 <= i; i-- )
		{
			FlowCheckPoint data = this.dataList.get( i );
			if( data.checkPoint().equals( checkPoint ) )
			{
				return data;
			}
		}
		return null;
	}

	FlowCheckPoint closeCheckPoint( FlowCheckPoints checkPoint, String msg )
	{
		FlowCheckPoint data = getLastCheckPoint( checkPoint );

		return data == null ? data : data.close( msg );
	}

	FlowCheckPoint closeCheckPoint( FlowCheckPoint data, String msg )
	{
		if( data == null )
		{
			return null;
		}
		return data.close( msg );
	}

	FlowRecord closeRecord()
	{
		this.end = Instant.now();
		return this;
	}

	void log( Logger logger )
	{
		// Logged at SEVERE, with this record's toString filling the second placeholder.
		logger.log( Level.SEVERE, "\n {0} {1}", new Object[] { FlowRecord.class.getSimpleName(), this } );
	}

	@Override
	public String toString()
	{
		StringBuilder dataMsgBldr = new StringBuilder();

		for( int i = 0; i < this.dataList.size(); i++ )
		{
			FlowCheckPoint data = this.dataList.get( i );
			Instant nextStart;
			// Each step falls back to the next step's start as its end, and the last to the
			// record's end, e.g. steps starting at 10, 40 and 90 with end 120 give auto ends 40,
			// 90 and 120.
			if( i == this.dataList.size() - 1 )
			{
				nextStart = this.end;
			}
			else
			{
				FlowCheckPoint nextData = this.dataList.get( i + 1 );
				nextStart = nextData.start();
			}
			dataMsgBldr.append( data.toString( nextStart ) );
		}

		StringBuilder logMsgBldr = new StringBuilder();
		logMsgBldr.append( " :: Module - " ).append( this.flowModule );
		logMsgBldr.append( " :: ID - " ).append( this.id );
		logMsgBldr.append( " :: Total Execution Time - " ).append( Duration.between( this.start, this.end ).toMillis() ).append( "ms" );
		logMsgBldr.append( "\n\t :: Start Time -> End Time :: Time Taken :: FlowCheckPoint :: Msg " );
		logMsgBldr.append( dataMsgBldr );

		return logMsgBldr.toString();
	}
}
