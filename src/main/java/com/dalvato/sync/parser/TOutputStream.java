package com.dalvato.sync.parser;

import java.io.OutputStream;

/**
 * Flux de sortie pour envoyer des données volumineuses
 */
public class TOutputStream {
  public long totalSize; // Taille totale du fichier quand tout sera chargé
  public long currentSize; // Taille actuellement chargée dans le stream
  /**
   * This class neither opens nor closes the stream.
   */
  public OutputStream outputStream;
  public String id;
}
