package com.dalvato.sync.service;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.dalvato.sync.TDbUtils;
import com.dalvato.sync.provider.Sync;

/**
 * Classe représentant un compte utilisateur
 */
public class TVoxSyncAccount implements Parcelable {
	public static final String INTENT_PARAM = "syncAccount";
	/**
	 * Identifiant dans la base de données
	 */
	public long Id;
	
	/**
	 * Nom du compte utilisateur
	 */
	public String Label;
	/**
	 * Login de l'utilisateur
	 */
	public String Username;
	/**
	 * Mot de passe de l'utilisateur
	 */
	public String Password;
	/**
	 * Adresse du serveur de synchronisation
	 */
	public String SyncServerUrl;
	/**
	 * Adresse du serveur de statut
	 */
	public String AppStatusUrl;
	/**
	 * Base de données de synchronisation de l'utilisateur
	 */
	public String Database;
	/**
	 * Synchriser pendant le roaming ?
	 */
	public boolean SyncWhileRoaming;
	/**
	 * Synchroniser quand en wifi ?
	 */
	public boolean SyncWhileWifi;
	/**
	 * Icone associé
	 */
	public int IconId;
	/**
	 * Type de compte utilisateur
	 */
	public int Type;
	/**
	 * Parametre spécifique (si nécessaire)
	 */
	public int iParam;
	/**
	 * Compte utilisateur par défaut ?
	 */
	public boolean Default;
	

	/**
	 * Deletes every account row, because both the selection and its arguments are null.
	 */
	public static void deleteAll(Context a_Context){
		a_Context.getContentResolver().delete(
        		Sync.Account.CONTENT_URI, null, null);
	}
	
	public TVoxSyncAccount() {
	}
		
	/**
	 * Both the login and the password must be non-null and non-empty. An empty string counts as
	 * missing.
	 */
	public boolean hasLoginAndPassword() {
		if (this.Username == null || this.Username.length() == 0)
			return false;
		
		if (this.Password == null || this.Password.length() == 0)
			return false;
		
		return true;
	}

	/**
	 * Id stays 0, and Label, IconId, Type and iParam keep their defaults until the caller sets
	 * them. The account is marked default, so create() stores it with selected = 1.
	 */
	public TVoxSyncAccount(String a_Login, String a_Password,
			String a_SyncServerUrl, String a_AppStatusUrl, String a_Database,
			boolean a_SyncWhileRoaming, boolean a_SyncWhileWifi) {
		
		Username = a_Login;
		Password = a_Password;
		SyncServerUrl = a_SyncServerUrl;
		AppStatusUrl = a_AppStatusUrl;
		Database = a_Database;
		SyncWhileRoaming = a_SyncWhileRoaming;
		SyncWhileWifi = a_SyncWhileWifi;
		
		// Nouveau compte -> Default
		Default = true;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Renvoie le compte par défault
	 * @param Context
	 * @return le compte par défaut, ou null si aucun compte n'est sélectionné
	 */
	static public TVoxSyncAccount getDefault(Context a_Context) {
        // Reads only rows with selected = 1. If several rows match, the first one the cursor
        // returns is used.
        Cursor cursor = a_Context.getContentResolver().query(Sync.Account.CONTENT_URI, null, "selected=?", new String[]{"1"}, null);
		TVoxSyncAccount syncAccount;
		if (cursor != null && cursor.moveToFirst()) {
			// Un compte a été trouvé
			
			syncAccount = new TVoxSyncAccount();
			syncAccount.Id = cursor.getLong(cursor
					.getColumnIndexOrThrow("_id"));
			syncAccount.Label = cursor.getString(cursor
					.getColumnIndexOrThrow("label"));
			syncAccount.Username = cursor.getString(cursor
					.getColumnIndexOrThrow("username"));
			syncAccount.Password = cursor.getString(cursor
					.getColumnIndexOrThrow("password"));
			syncAccount.Database = cursor.getString(cursor
					.getColumnIndexOrThrow("database"));
			syncAccount.SyncServerUrl = cursor.getString(cursor
					.getColumnIndexOrThrow("server"));
			syncAccount.AppStatusUrl = cursor.getString(cursor
					.getColumnIndexOrThrow("appstatus"));
			syncAccount.IconId = cursor.getInt(cursor
					.getColumnIndexOrThrow("icon"));
			syncAccount.Type = cursor.getInt(cursor
					.getColumnIndexOrThrow("type"));
			syncAccount.iParam = cursor.getInt(cursor
					.getColumnIndexOrThrow("iparam"));
			// Présélectionné
			syncAccount.Default = true;
			
			// Synchronisation pendant le roaming
			int roaming = cursor.getInt(cursor
					.getColumnIndexOrThrow("roaming"));
			// Any positive stored value means true; 0 or a negative value means false.
			if (roaming > 0) syncAccount.SyncWhileRoaming = true; else syncAccount.SyncWhileRoaming = false;
			
			// Synchronisation pendant le wifi
			int wifi = cursor.getInt(cursor
					.getColumnIndexOrThrow("wifi"));
			if (wifi > 0) syncAccount.SyncWhileWifi = true; else syncAccount.SyncWhileWifi = false;
			
			// On ferme le curseur
			cursor.close();
		}
		else
		{
			if (cursor != null) cursor.close();
			
			syncAccount = null;
		}

		return syncAccount;
	}
	
	/**
	 * Enregistre les modifications apportées au compte utilisateur dans la base de données
	 * @param Context
	 * @return true si le compte existe dans la base de données
	 */
	public boolean save(Context a_Context) {
		boolean bFound;
		
        // The row is addressed by appending Id to the table URI, for example Id 12 gives
        // CONTENT_URI/12. An Id that was never set stays 0.
        Uri uri = Uri.withAppendedPath(Sync.Account.CONTENT_URI, Long.toString(Id));

        // On verifie que le compte existe dans la base de données
        Cursor cur = a_Context.getContentResolver().query(uri, null, null, null, null);
        // Fields are written only when the row already exists. Nothing is inserted here; create()
        // adds new rows.
        if (cur != null && cur.moveToFirst()) {
        	// Modification du compte
        	
        	bFound = true;

        	// Ecriture des paramètres modifiés dans la base de données
        	TDbUtils.setString(a_Context.getContentResolver(), uri, null, "label", Label);
        	// Icon, type and iparam are not written here; only create() stores them.
        	TDbUtils.setString(a_Context.getContentResolver(), uri, null, "username", Username);
        	TDbUtils.setString(a_Context.getContentResolver(), uri, null, "password", Password);
        	TDbUtils.setString(a_Context.getContentResolver(), uri, null, "server", SyncServerUrl);
        	TDbUtils.setString(a_Context.getContentResolver(), uri, null, "appstatus", AppStatusUrl);
        	TDbUtils.setString(a_Context.getContentResolver(), uri, null, "database", Database);
        	
        	// The other accounts are cleared before this one is set to 1, so at most one row stays
        	// selected. Reversing the order would clear this row too, since clearDefault() resets
        	// every row at 1.
        	if (Default) {
            	// Si c'est un compte par défaut -> on remet les autres à O
        		clearDefault(a_Context);
        		// Et on specifie bien celui-ci
        		TDbUtils.setInt(a_Context.getContentResolver(), uri, null, "selected", 1);
        	} else {
        		TDbUtils.setInt(a_Context.getContentResolver(), uri, null, "selected", 0);
        	}
        	if (SyncWhileRoaming) {
        		TDbUtils.setInt(a_Context.getContentResolver(), uri, null, "roaming", 1);
        	} else {
            	TDbUtils.setInt(a_Context.getContentResolver(), uri, null, "roaming", 0);
        	}
        	if (SyncWhileWifi) {
        		TDbUtils.setInt(a_Context.getContentResolver(), uri, null, "wifi", 1);
        	} else {
            	TDbUtils.setInt(a_Context.getContentResolver(), uri, null, "wifi", 0);
        	}
        } else {
        	// Le compte n'a pas pu être trouvé
        	
        	bFound = false;
        }

        // On fermer le curseur
        if (cur != null) cur.close();

        return bFound;
	}
	
	/**
	 * Création d'un nouveau compte dans la base de données
	 * @param Context
	 * @return true si l'opération s'est correctement déroulée
	 */
	public boolean create(Context a_Context) {        
    	// On prépare les données à inscrire dans la base de données
		ContentValues values = new ContentValues();
		// Every field is stored, with booleans as 1 or 0. The selected flag of other rows is left
		// as is; only save() clears them. The provider's new row id is read back into Id from the
		// last segment of the returned URI.
		values.put("label", Label);
		values.put("username", Username);
		values.put("password", Password);
		values.put("server", SyncServerUrl);
		values.put("appstatus", AppStatusUrl);
		values.put("database", Database);
		values.put("icon", IconId);
		values.put("type", Type);
		values.put("iparam", iParam);
		
		if (Default) {
			values.put("selected", 1);
		} else {
			values.put("selected", 0);
		}
		if (SyncWhileRoaming) {
			values.put("roaming", 1);
		} else {
			values.put("roaming", 0);
		}
		if (SyncWhileWifi) {
			values.put("wifi", 1);
		} else {
			values.put("wifi", 0);
		}

		// Insertion dans la base de données
		Uri uri = a_Context.getContentResolver().insert(Sync.Account.CONTENT_URI, values);
		
		// Recupère l'identifiant dans la base de données
		Id = Long.parseLong(uri.getLastPathSegment());
		
		return true;
	}

	/**
	 * Sets selected to 0 on every row currently at 1, one row at a time at the cursor's position.
	 * When no row is selected, nothing is written.
	 */
	static public void clearDefault(Context a_Context) {
		// Remise à zéro des autres comptes existants
		Cursor cursor = a_Context.getContentResolver().query(Sync.Account.CONTENT_URI, null, "selected=?", new String[]{"1"}, null);
		if (cursor != null && cursor.moveToFirst()) {
			do {
				TDbUtils.setInt(a_Context.getContentResolver(), Sync.Account.CONTENT_URI, cursor, "selected", 0);

			} while (cursor.moveToNext());
			cursor.close();
		} else {
			if (cursor != null) cursor.close();
		}
	}

	@Override
	public void writeToParcel(Parcel o, int flags) {
		// The write order must match the Parcel constructor field by field. Booleans go out as 1
		// or 0 ints.
		o.writeLong(Id);
		o.writeString(Label);
		o.writeString(Username);
		o.writeString(Password);
		o.writeString(SyncServerUrl);
		o.writeString(AppStatusUrl);
		o.writeString(Database);
		o.writeInt(IconId);
		o.writeInt(Type);
		o.writeInt(iParam);
		if (Default) {
			o.writeInt(1);
		} else {
			o.writeInt(0);
		}
		if (SyncWhileRoaming) {
			o.writeInt(1);
		} else {
			o.writeInt(0);
		}
		if (SyncWhileWifi) {
			o.writeInt(1);
		} else {
			o.writeInt(0);
		}
	}

	/**
	 * Parcelable needs this to rebuild accounts and arrays of accounts from a Parcel.
	 */
	public static final Parcelable.Creator<TVoxSyncAccount> CREATOR = new Parcelable.Creator<TVoxSyncAccount>() {
		public TVoxSyncAccount createFromParcel(Parcel in) {
			return new TVoxSyncAccount(in);
		}

		public TVoxSyncAccount[] newArray(int size) {
			return new TVoxSyncAccount[size];
		}
	};
	
	/**
	 * Reads in exactly the order writeToParcel writes. Any int above 0 is taken as true.
	 */
	private TVoxSyncAccount(Parcel in) {
		Id = in.readLong();
		Label = in.readString();
		Username = in.readString();
		Password = in.readString();
		SyncServerUrl = in.readString();
		AppStatusUrl = in.readString();
		Database = in.readString();
		IconId = in.readInt();
		Type = in.readInt();
		iParam = in.readInt();
		if (in.readInt() > 0) Default = true; else Default = false;
		if (in.readInt() > 0) SyncWhileRoaming = true; else SyncWhileRoaming = false;
		if (in.readInt() > 0) SyncWhileWifi = true; else SyncWhileWifi = false;
	}

}
