/*
 * Shows an action menu for one content item whose id comes in the content_id extra. onCreate loads
 * the item and then its schedules, and initView builds the buttons. These are an archive entry
 * when schedules exist, one entry per video, then the favorite and rating entries from
 * filmMenuSource. click opens the archive or a video, or toggles the favorite. updateData then
 * fetches the item again, and update relabels the favorite button from the fresh state.
 */
package ag.a24h.views;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.models.Content;
import ag.a24h.api.models.Schedule;
import ag.a24h.api.models.Video;
import ag.a24h.common.EventsActivity;
import ag.a24h.views.vod.VideoButtonsGrid;
import ag.common.data.DataObjectAdapter;
import ag.common.tools.GlobalVar;

import android.os.Bundle;

import java.util.ArrayList;

public class ContentCardActivity extends EventsActivity{

	/**
	 * Menu shown in the grid; initView replaces this starting array with the built list.
	 */
	public FilmMenu filmMenu[] = {
			new FilmMenu( 3, "Запомнить", R.drawable.ico_plus, "fav" ),
	};

	/**
	 * Template entries read by index: 1 archive, 2 favorite, 3 rating, and 5 to 7 the video
	 * sources.
	 */
	public static final FilmMenu filmMenuSource[] = {
            new FilmMenu( 1, "Смотреть", R.drawable.ico_play, "content" ),
            new FilmMenu( 2, "Выпуски в архиве ТВ", R.drawable.ico_episodes, "content" ),
            new FilmMenu( 3, "Запомнить", R.drawable.ico_plus, "fav" ),
            new FilmMenu( 4, "Оценить", R.drawable.ico_rate ),
            new FilmMenu( 5, "Актеры", R.drawable.ico_crew ),
            new FilmMenu( 6, "Выпуски в MEGOGO", R.drawable.ico_episodes ),
            new FilmMenu( 7, "Выпуски в AMEDIATEKE", R.drawable.ico_episodes ),
            new FilmMenu( 8, "Смотреть в Megogo Kids", R.drawable.ico_episodes ),
            new FilmMenu( 0, "", 0 ),
            new FilmMenu( 0, "", 0 ),
            new FilmMenu( 0, "", 0 ),
    };

	/**
	 * Item currently shown; each reload in updateData replaces it.
	 */
	private Content nCurrentVideo = null;
	private VideoButtonsGrid videoButtonsGrid;

	@Override
	protected void onCreate( final Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		setContentView( R.layout.activity_content_card );

		final String content_id = getIntent().getStringExtra( "content_id" );

		if( content_id != null ) {
			/* загрузка контента */
			Content.one( content_id, new Content.LoaderOne() {

				@Override
				public void onLoad( final Content item ) {
					nCurrentVideo = item;
					nCurrentVideo.schedules( new Schedule.Loader() {

						@Override
						public void onLoad( final Schedule[] items ) {
							// The archive entry is added only when at least one schedule exists.
							initView( items.length > 0 );
						}

						@Override
						public void onError( int code, Message error ) {
							GlobalVar.GlobalVars().error( error, 2 );
							// A failed schedule load still builds the menu, only without the
							// archive entry.
							initView( false );
						}

					} );
					action( "select_object", 0, item );
				}

				@Override
				public void onError( int code, Message error ) {
					// If the item itself fails to load, no menu is built.
					GlobalVar.GlobalVars().error( error, 2 );
				}

			} );
		}



	}

	private void initView( final boolean present_air ) {

		final ArrayList<FilmMenu> data = new ArrayList<>();
		if( present_air ) {
			FilmMenu filmMenu = new FilmMenu();
			filmMenu.type = "air";
			filmMenu.id = -1;
			filmMenu.name = filmMenuSource[ 1 ].name;
			filmMenu.img = filmMenuSource[ 1 ].img;
			data.add( filmMenu );
		}
		if( nCurrentVideo.videos != null ) {
			for( Video video: nCurrentVideo.videos ) {
				FilmMenu filmMenu = new FilmMenu();
				filmMenu.type = "vod";
				filmMenu.id = -1;
				// Source ids 3, 1 and 7 take the label and icon of entries 5, 6 and 7; any other
				// id leaves them as new FilmMenu() set them.
				if( video.source.id == 3) {
					filmMenu.name = filmMenuSource[ 5 ].name;
					filmMenu.img = filmMenuSource[ 5 ].img;
				}
				if( video.source.id == 1) {
					filmMenu.name = filmMenuSource[ 6 ].name;
					filmMenu.img = filmMenuSource[ 6 ].img;
				}
				if( video.source.id == 7) {
					filmMenu.name = filmMenuSource[ 7 ].name;
					filmMenu.img = filmMenuSource[ 7 ].img;
				}
				// The Video is kept in string_id so click can pass its id to showVideo.
				filmMenu.string_id = video;
				data.add( filmMenu );
			}
		}
		// These are the shared static entries themselves, so update's relabeling writes into
		// filmMenuSource[2].
		data.add( filmMenuSource[ 2 ] );
		data.add( filmMenuSource[ 3 ] );

		// toArray fills the array sized to the list and returns it, so filmMenu holds exactly the
		// built entries.
		this.filmMenu = data.toArray( this.filmMenu = new FilmMenu[ data.size() ] );

		videoButtonsGrid = ( VideoButtonsGrid ) getSupportFragmentManager().findFragmentById( R.id.videoButtonList );
		videoButtonsGrid.setOnItemViewClickedListener( ( itemViewHolder, item, rowViewHolder, row ) -> {
			final FilmMenu filmMenu = ( FilmMenu )item;
			click( filmMenu );
		} );

		((DataObjectAdapter)( videoButtonsGrid.getAdapter())).setData( filmMenu );
		videoButtonsGrid.setSelectedPosition( 0 );
		videoButtonsGrid.getVerticalGridView().requestFocus();
		// Reloading right away sets the favorite label from the item's current state.
		updateData();
	}

	private void updateData() {
		// Errors are ignored, and the menu keeps its current labels.
		Content.one( nCurrentVideo.id, new Content.LoaderOne() {

			@Override
			public void onLoad( final Content item ) {
				nCurrentVideo = item;
				update();
			}

			@Override
			public void onError( int code, Message error ) {
			}

		} );
	}

	/**
	 * нажали на одну из кнопок меню
	 * @param md описание пункта
	 */
	protected void click( final FilmMenu md ) {
		// air opens the item's archive, vod opens the chosen video, and fav toggles the favorite
		// and then reloads so update can relabel.
		switch( md.type ) {
			case "air":
				showContent( nCurrentVideo.id );
				break;
			case "vod":
				showVideo( md.string_id.getId() );
				break;
			case "fav":
				if( md.type.equals( "fav" ) )
					nCurrentVideo.toggleFavorite( new Content.LoaderOne() {
							@Override
							public void onLoad( final Content item ) {
								updateData();
							}

							@Override
							public void onError(int code, Message error) {
								GlobalVar.GlobalVars().error( error, 2 );
							}
				} );
                break;
		}
	}

	private void update() {
		for( FilmMenu analog_menu: filmMenu ) {
			if( analog_menu.type.equals("fav") ) {
				 // A null favorite means the item is not remembered, so the button offers
				 // Запомнить with the plus icon; otherwise it offers Забыть with the ico_ok icon.
				 analog_menu.name = nCurrentVideo.favorite == null ?  "Запомнить" : "Забыть";
				analog_menu.img = nCurrentVideo.favorite == null ?  R.drawable.ico_plus : R.drawable.ico_ok ;
			}
		}
		((DataObjectAdapter)( videoButtonsGrid.getAdapter())).notifyChangedData();
	}
}
