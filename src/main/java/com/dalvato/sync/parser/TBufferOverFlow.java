package com.dalvato.sync.parser;

/**
 * Gestionnaire d'erreur lorsque le buffer de sortie n'a pas assez de place
 * La place occupée par la balise de commande est réservée afin de pouvoir
 * insérer cette balise lorsqu'il reste assez de place pour une commande vide.
 */
public class TBufferOverFlow {

  public int _freeSize;
  public int _cmdSize;
  public int _cmdEmptySize;

  public TBufferOverFlow(int a_FreeSize, int a_CmdSize, int a_CmdEmptySize) {
    _freeSize = a_FreeSize;
    _cmdSize = a_CmdSize;
    _cmdEmptySize = a_CmdEmptySize;
  }

  /**
   * Place disponible dans le buffer de sortie pour écrire de l'information
   * Ce calcul prend en compte la place nécessaire à la balise de commande vide.
   * @return place disponible
   */
  public int getFreeSize() {
    // Example: 500 bytes free with a 40-byte empty command tag gives 460. A negative result means
    // the empty tag alone does not fit.
    return _freeSize - _cmdEmptySize;
  }
}
