/*
 * Keeps a registry of open flow records by id and hands out checkpoints against them. SYNC is the
 * only constant, so its enabled flag and map are shared by every caller; enable installs a fresh
 * LinkedHashMap, dropping any records held, and disable discards it. Methods taking an id return
 * null while disabled, while those taking a record or checkpoint work regardless of the flag.
 */
package com.calvodex.dsp.casb.debugengine.tracker;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Logger;

public enum Tracker
{
	SYNC( Logger.getLogger( "CommLogger" ) );

	private boolean isEnabled = Boolean.FALSE;
	private Map<String, FlowRecord> flowMap;
	private Logger logger;

	Tracker()
	{
		this( Logger.getLogger( Tracker.class.getSimpleName() ) );
	}

	Tracker( Logger logger )
	{
		this.logger = logger;
	}

	private final Map<String, FlowRecord> flowMap()
	{
		return this.flowMap;
	}

	public final Tracker enable()
	{
		this.isEnabled = Boolean.TRUE;
		this.flowMap = new LinkedHashMap<>();

		return this;
	}

	public final Tracker disable()
	{
		this.isEnabled = Boolean.FALSE;
		this.flowMap = null;

		return this;
	}

	public final boolean isEnabled()
	{
		return this.isEnabled;
	}

	public FlowRecord create( String id )
	{
		if( !isEnabled() )
		{
			return null;
		}
		FlowRecord flowRecord;
		// An existing id returns the same record rather than a new one, so two create calls with
		// one id share a record.
		if( ( flowRecord = flowMap().get( id ) ) == null )
		{
			flowRecord = new FlowRecord( this, id, null );
			flowMap().put( id, flowRecord );
		}

		return flowRecord;
	}

	public FlowRecord destroy( FlowRecord flowRecord )
	{
		if( flowRecord == null )
		{
			return null;
		}

		// A record destroyed while disabled is in no map, yet it is still closed and logged.
		if( isEnabled() )
		{
			flowMap().remove( flowRecord.id() );
		}
		flowRecord.closeRecord().log( this.logger );

		return flowRecord;
	}

	public FlowRecord destroy( String id )
	{
		if( !isEnabled() )
		{
			return null;
		}

		// An unknown id gives null from the map, which the overload turns into a null result
		// without logging.
		return destroy( flowMap().get( id ) );
	}

	public FlowCheckPoint checkPoint( FlowRecord flowRecord, FlowCheckPoints checkPoint, String msg )
	{
		if( flowRecord == null )
		{
			return null;
		}

		return flowRecord.checkPoint( this, checkPoint, msg );
	}

	public FlowCheckPoint checkPoint( String id, FlowCheckPoints checkPoint, String msg )
	{
		if( !isEnabled() )
		{
			return null;
		}

		return checkPoint( flowMap().get( id ), checkPoint, msg );
	}

	public FlowCheckPoint closeCheckPoint( FlowCheckPoint data, String msg )
	{
		if( data == null )
		{
			return null;
		}
		return data.close( msg );
	}

	public FlowCheckPoint closeCheckPoint( FlowRecord flowRecord, FlowCheckPoints checkPoint, String msg )
	{
		if( flowRecord == null )
		{
			return null;
		}

		return flowRecord.closeCheckPoint( checkPoint, msg );
	}

	public FlowCheckPoint closeCheckPoint( String id, FlowCheckPoints checkPoint, String msg )
	{
		if( !isEnabled() )
		{
			return null;
		}

		return closeCheckPoint( flowMap().get( id ), checkPoint, msg );
	}
}
