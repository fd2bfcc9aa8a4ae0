/*
 * Supplies the decoder for the gis-service Feign client: a GISServiceRespDecoder built around a
 * SpringDecoder that uses the application's HTTP message converters.
 */
package cn.com.tallera.basic.gisservice.feign;

import feign.codec.Decoder;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.autoconfigure.http.HttpMessageConverters;
import org.springframework.cloud.openfeign.support.SpringDecoder;
import org.springframework.context.annotation.Bean;

class GISServiceFeignConfig {
    @Bean
    public Decoder decoder(ObjectProvider<HttpMessageConverters> messageConverters){
        return new GISServiceRespDecoder(new SpringDecoder(messageConverters));
    }
}
