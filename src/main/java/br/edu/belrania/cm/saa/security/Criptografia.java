package br.edu.belrania.cm.saa.security;

import org.apache.shiro.crypto.hash.Sha256Hash;
import org.apache.shiro.crypto.hash.Sha512Hash;

/**
 * Classe de apoio que agragara todos os métodos relacionados a encriptação de senhas.
 * 
 */
public class Criptografia {

    /**
     * Encriptografa uma senha utilizando o algoritmo Sha256Hash
     * @param plainTextPassword {@link String} a ser encriptografada
     * @return {@link String} contendo a senha já encriptografada em SHA-256 Base-64.
     */
    public String encriptarSha256Hash(String plainTextPassword) {
        // The salt and the 1024 iterations must match how stored passwords were hashed; changing
        // either makes every stored value stop matching.
        return new Sha256Hash(plainTextPassword, plainTextPassword, 1024).toBase64();
    }

    /**
     * Encriptografa uma senha utilizando o algoritmo Sha512Hash
     * @param plainTextPassword {@link String} a ser encriptografada
     * @return {@link String} contendo a senha já encriptografada em SHA512 Base-64.
     */
    public String encriptarSha512Hash(String plainTextPassword) {
        // This uses 512 iterations, not 1024, so SHA-256 and SHA-512 results are never
        // interchangeable.
        return new Sha512Hash(plainTextPassword, plainTextPassword, 512).toBase64();
    }
}
