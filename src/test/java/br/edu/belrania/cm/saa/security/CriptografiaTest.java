/*
 * Pins the output of both hash methods for the password "segredo" to fixed expected strings, so
 * any change in algorithm or encoding breaks this test.
 */
package br.edu.belrania.cm.saa.security;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CriptografiaTest {

    @Test
    public void hashesConferemComValoresCalculadosForaDoShiro() {
        Criptografia cripto = new Criptografia();
        assertEquals("Yb6OFk0AShdVCHzJHMixfg3NSxv1blfiyON/8nWU/I4=", cripto.encriptarSha256Hash("segredo"));
        assertEquals("xvbR57fJmI3ZKMCKejWUW3XDGKRcvkXH8z/yOsl8RxeEAY2mbny6v3Voqx4wi+tRUrgAHBhtkvIN/b18c4MIrA==",
                cripto.encriptarSha512Hash("segredo"));
    }
}
